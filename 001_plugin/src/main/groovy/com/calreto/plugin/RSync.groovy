/*
 * Mirrors the unpacked distribution named by a group:name:version coordinate from an rsync URL into
 * its folder under the Gradle root, with the system rsync command. Each line rsync prints is
 * reported through Gradle's progress logger when a factory is given. The result tells whether
 * rsync exited with 0; on failure the reason is printed.
 */
package com.calreto.plugin

import org.gradle.api.Project
import org.gradle.internal.logging.progress.ProgressLoggerFactory

class RSync {

    static boolean sync(Project project, String url, String artifact, String path, ProgressLoggerFactory loggerFactory) {
        def parts = artifact.split(":")
        // Example: "com.acme:core-lib:1.2" at rsync://host/dist is read from
        // rsync://host/dist/com/acme/core-lib/1.2/ into <root>/core/lib/.
        def source = "${url}/${parts[0].replace('.', '/')}/${parts[1]}/${parts[2]}/"
        def dest = new File(project.rootDir, path)
        // rsync creates the last folder itself, but not its parents.
        dest.parentFile.mkdirs()

        def logger = loggerFactory?.newOperation(RSync)
        logger?.setDescription("Syncing " + source + " to " + dest.absolutePath)
        logger?.started()
        try {
            def process = new ProcessBuilder('rsync', '-a', '--delete', '--out-format=%n', source, dest.path + '/')
                    .redirectErrorStream(true).start()
            def output = new StringBuilder()
            process.inputStream.eachLine { line ->
                output.append(line).append('\n')
                logger?.progress("syncing " + artifact + " " + line)
            }
            int code = process.waitFor()
            if (code != 0) {
                println "rsync of " + artifact + " failed with exit code " + code + ": " + output
            }
            return code == 0
        } catch (IOException e) {
            println "rsync of " + artifact + " failed: " + e.message
            return false
        } finally {
            logger?.completed()
        }
    }
}
