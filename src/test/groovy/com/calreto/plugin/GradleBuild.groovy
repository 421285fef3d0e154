/*
 * Test helper: writes a throw-away Gradle build that puts target/classes on its buildscript
 * classpath and applies a plugin, runs Debian's gradle on it, and serves a folder on loopback over
 * HTTP (python3 -m http.server) or rsync (rsync --daemon).
 */
package com.calreto.plugin

import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class GradleBuild {

    File dir
    List<Process> servers = []

    GradleBuild(File dir) {
        this.dir = dir
    }

    /** Writes the build: the plugin applied, then body, and an optional subproject. */
    GradleBuild apply(String plugin, String body, String subproject = null) {
        new File(dir, 'settings.gradle').text = subproject ? "include '$subproject'\n" : ''
        if (subproject) new File(dir, subproject).mkdirs()
        new File(dir, 'build.gradle').text = """buildscript { dependencies { classpath files('${new File('target/classes').absolutePath}') } }
apply plugin: $plugin
$body
"""
        this
    }

    String succeeds(String... args) { run(0, args) }

    String fails(String... args) { run(1, args) }

    private String run(int exit, String... args) {
        def process = new ProcessBuilder(['gradle', '--console=plain'] + args.toList())
                .directory(dir).redirectErrorStream(true).start()
        def output = process.inputStream.text
        assert process.waitFor() == exit: output
        output
    }

    /** Serves root over HTTP and returns its URL; each request is logged to log. */
    String http(File root, File log) {
        int port = freePort()
        start(new ProcessBuilder('python3', '-m', 'http.server', '--bind', '127.0.0.1', "$port")
                .directory(root).redirectErrorStream(true).redirectOutput(log), port)
        "http://127.0.0.1:$port"
    }

    /** Serves root as the rsync module dist and returns its URL. */
    String rsync(File root) {
        int port = freePort()
        def conf = new File(root.parentFile, 'rsyncd.conf')
        conf.text = "use chroot = false\nuid = ${System.getProperty('user.name')}\n[dist]\npath = $root\nread only = true\n"
        start(new ProcessBuilder('rsync', '--daemon', '--no-detach', "--config=$conf", '--address=127.0.0.1', "--port=$port"), port)
        "rsync://127.0.0.1:$port/dist"
    }

    private void start(ProcessBuilder builder, int port) {
        servers << builder.start()
        for (int i = 0; i < 100; i++) {
            try {
                new Socket('127.0.0.1', port).close()
                return
            } catch (IOException ignored) {
                sleep(100)
            }
        }
        throw new IllegalStateException("nothing listens on $port")
    }

    static int freePort() {
        new ServerSocket(0).withCloseable { it.localPort }
    }

    void stop() {
        servers*.destroy()
    }

    static void zip(File file, Map<String, String> entries) {
        file.parentFile.mkdirs()
        new ZipOutputStream(new FileOutputStream(file)).withCloseable { out ->
            entries.each { name, text ->
                out.putNextEntry(new ZipEntry(name))
                out.write(text.bytes)
            }
        }
    }
}
