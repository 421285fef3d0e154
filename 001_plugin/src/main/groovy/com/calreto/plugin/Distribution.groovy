/*
 * Fetches the zip named by a group:name:version coordinate into a folder under the Gradle root,
 * unless an artifact.json there already records that coordinate. The constructor derives the local
 * folder and the remote object path, and download checks upToDate first. A URL starting with rsync
 * is tried first, and a failed sync switches to a fixed HTTP base (the system property bpmx.dist.url
 * replaces it when set). With an HTTP URL, the zip is
 * fetched, unpacked and then deleted.
 */
package com.calreto.plugin

import groovy.json.JsonSlurper
import org.gradle.api.Project
import org.gradle.internal.logging.progress.ProgressLoggerFactory
import java.util.function.Function
import java.util.stream.Collectors

class Distribution {

    String artifact
    String url
    String token

    String group
    String name
    String version
    String fileName
    String path
    String pathS3

    private static final String DIST_URL = 'https://distributions.example'

    Distribution(String url, String token,String artifact) {
        this.artifact = artifact
        this.token = token
        this.url = url

        // Needs at least three colon-separated parts. Example: "com.acme:core-lib:1.2" gives path
        // "core/lib" and pathS3 "/com/acme/core-lib/1.2/core-lib-1.2.zip".
        group = artifact.split(":")[0]
        name = artifact.split(":")[1]
        version = artifact.split(":")[2]
        fileName = "${name}-${version}.zip"
        path = name.replace('-', '/')
        pathS3 = "/${group.replace('.', '/')}/$name/$version/$fileName"
    }

    boolean upToDate(Project project) {
        def distDir = new File(project.rootDir, path)
        // A plain file at the target path is removed so the folder can be created there.
        if (!distDir.exists() || distDir.isFile()) {
            distDir.delete()
            return false
        }
        def file = new File(project.rootDir.path, path + "/artifact.json")
        if(file.exists()){
            def json = new JsonSlurper().parse(file)
            // The folder counts as current only if the stored key equals the whole coordinate, so
            // a version change forces a fetch.
            return artifact == json.key
        }

        return false


    }

    static void download(List<Distribution> distributions, String token, String url,
                         Project project) {
        // Joined artifact query; the result is not used
        distributions.stream().map(new Function<Distribution, String>() {
            @Override
            String apply(Distribution o) {
                return o.artifact
            }
        }).collect(Collectors.joining("&deps="))
        // Each entry is rebuilt with the shared url and token, replacing its own.
        distributions.each { d ->
            new Distribution(url,token, d.artifact).download(project)
        }
    }

    void download(Project project) {
        if (upToDate(project)) return

        def root = project.rootDir.path + "/" + path

        ProgressLoggerFactory progressFactory = null
        try{
            // If the lookup throws, the factory stays null and is passed on as null.
            progressFactory = project.services.get(Class.forName('org.gradle.internal.logging.progress.ProgressLoggerFactory'))
        } catch (Exception e) {

        }

        if(url.startsWith("rsync") && !RSync.sync(project, url, artifact, path, progressFactory)){
            url = System.getProperty('bpmx.dist.url', DIST_URL)
        }

        if (url.startsWith("http")) {

            URL link = new URL(url + pathS3)

            def distFile = project.file(project.rootDir.path + "/" + fileName)
            // Clears the old folder so files from an earlier version don't remain after unpacking.
            project.file(root).deleteDir()
            Download.download(link, artifact, distFile, progressFactory)

            project.copy {
                from project.zipTree(distFile)
                into project.file(root)
            }
            distFile.delete()
        }
    }
}
