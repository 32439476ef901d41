/*
 * Command-line tool with two commands. genkey writes a new P-256 keypair into a directory. sign
 * checks a rules JSON with ParserRules and writes its signature beside it. A missing argument or
 * unknown command ends in usage with status 2. Other failures exit with status 1.
 */
package app.calroren.core

import java.io.File
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    when (args.getOrNull(0)) {
        "genkey" -> {
            // usage returns Nothing, so the elvis stops here when the argument is missing.
            val dir = File(args.getOrNull(1) ?: usage())
            dir.mkdirs()
            val privateFile = File(dir, "rules_signing_private.key")
            // Runs before anything is written, so neither key file is touched if a private key
            // already exists.
            if (privateFile.exists()) {
                System.err.println("${privateFile.path} already exists; refusing to overwrite it.")
                exitProcess(1)
            }
            val (privateKey, publicKey) = RulesSignature.generateKeyPair()
            privateFile.writeText(privateKey)
            // Leave the private key readable by its owner only.
            privateFile.setReadable(false, false)
            // The previous call cleared read access for everyone; this one grants it back to the
            // owner alone.
            privateFile.setReadable(true, true)
            File(dir, "rules_signing_public.key").writeText(publicKey)
            println("Private key: ${privateFile.path}  (keep it secret, never commit it)")
            println("Public key:  $publicKey")
            println("Put the public key in app/src/main/assets/rules_signing_public.key")
        }
        "sign" -> {
            val privateKey = File(args.getOrNull(1) ?: usage()).readText()
            val rulesFile = File(args.getOrNull(2) ?: usage())
            // The same bytes are validated and signed, so the signature covers the file exactly as
            // stored.
            val bytes = rulesFile.readBytes()
            val problems = ParserRules.fromJson(String(bytes, Charsets.UTF_8)).validate()
            if (problems.isNotEmpty()) {
                System.err.println("Rules are invalid:\n" + problems.joinToString("\n"))
                exitProcess(1)
            }
            // For rules.json this gives rules.json.sig.
            val sigFile = File(rulesFile.path + ".sig")
            sigFile.writeText(RulesSignature.sign(bytes, privateKey))
            println("Wrote ${sigFile.path}. Upload both files; the .sig must sit next to the rules file.")
        }
        else -> usage()
    }
}

private fun usage(): Nothing {
    System.err.println("usage: genkey <dir> | sign <private-key-file> <rules.json>")
    exitProcess(2)
}
