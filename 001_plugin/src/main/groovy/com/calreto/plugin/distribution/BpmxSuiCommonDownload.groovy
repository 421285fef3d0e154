/*
 * Gradle task that, on the root project only, resolves a build-numbered archive dependency and
 * extracts chosen component archives into the project's BPMX directory. It first copies the
 * version into bpmxPluginVars, then stops if no version is set or the utility reports an existing
 * install. Otherwise it declares an ivydep configuration, adds the dependency, deletes and
 * recreates the output directory, and unzips one archive per enabled flag.
 */
package com.calreto.plugin.distribution

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

class BpmxSuiCommonDownload extends DefaultTask {
    BpmxSuiUtils utils = new BpmxSuiUtils()
    @TaskAction
    def task() {
        // Subprojects return here, so the download runs once per build.
        if(project != project.rootProject) {
            return
        }

        utils.copyBpmxVersion(project)

        if(project.bpmxPluginVars.bpmxVersion == null) {
            return
        }

        if(utils.hasSuiActivitiVersion(project)) {
            return
        }

        project.configurations {
            ivydep
        }

        project.dependencies {
            // The coordinate takes its version from buildNumber, so buildNumber "42" requests
            // org:suiactiviti:42.
            ivydep("org:suiactiviti:"+project.bpmxPluginVars.buildNumber)
        }

        utils.deleteBpmxDirectory(project)

        // The path is relative to the root project's directory, whatever project runs the task.
        File outputDir = new File(project.rootProject.projectDir.absolutePath+"/"+project.bpmxPluginVars.bpmxDirectory)

        if( ! outputDir.exists()) {
            outputDir.mkdirs()
        }

        def ant = new AntBuilder()

        if(project.bpmxPluginVars.suiActivitiImpl) {
            File fileInput =
                    project.configurations.ivydep.filter { it.name.startsWith(project.bpmxPluginVars.suiActivitiName+'-'+project.bpmxPluginVars.bpmxVersion)}.singleFile

            ant.unzip(src: fileInput, dest: outputDir, overwrite: false)
        }

        if(project.bpmxPluginVars.commonTestImpl) {

            File fileInput2 =
                    project.configurations.ivydep.filter { it.name.startsWith(project.bpmxPluginVars.commonTestName+'-'+project.bpmxPluginVars.bpmxVersion)}.singleFile


            ant.unzip(src: fileInput2, dest: outputDir, overwrite: false)

        }

        if(project.bpmxPluginVars.commonLocationImpl) {

            File fileInput3 =
                    project.configurations.ivydep.filter { it.name.startsWith(project.bpmxPluginVars.commonLocationName+'-'+project.bpmxPluginVars.bpmxVersion)}.singleFile


            ant.unzip( src: fileInput3, dest: outputDir, overwrite: false )

        }

        if(project.bpmxPluginVars.commonUtilsImpl) {
            File fileInput4 =
                    project.configurations.ivydep.filter { it.name.startsWith(project.bpmxPluginVars.commonUtilsName+'-'+project.bpmxPluginVars.bpmxVersion)}.singleFile

            ant.unzip( src: fileInput4, dest: outputDir, overwrite: false )

        }

    }
}
