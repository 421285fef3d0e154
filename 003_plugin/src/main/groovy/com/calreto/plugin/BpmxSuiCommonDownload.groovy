/*
 * Gradle task that, only in the root project, registers the suiactiviti zip artifacts for the
 * configured bpmx version as compile dependencies and unpacks the enabled ones into a directory
 * under the root project. It first calls utils.copyBpmxVersion. It stops if no version is set or
 * if utils.hasSuiActivitiVersion returns true. Otherwise it adds the dependencies, calls
 * utils.deleteBpmxDirectory and extracts each zip whose Impl flag is set.
 */
package com.calreto.plugin

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

class BpmxSuiCommonDownload extends DefaultTask {

    BpmxSuiUtils utils = new BpmxSuiUtils()

    @TaskAction
    def task() {
        // Subprojects return at once, so the extraction runs for the root project only.
        if (project != project.rootProject) {
            return
        }

        utils.copyBpmxVersion(project)
        // This check reads bpmxPluginVars only after copyBpmxVersion, which is why that call comes
        // first.
        if (project.bpmxPluginVars.bpmxVersion == null) {
            return
        }
        if (utils.hasSuiActivitiVersion(project)) {
            return
        }
        project.dependencies {
            compile("org:suiactiviti:" + project.bpmxPluginVars.bpmxVersion) {
                artifact {
                    delegate.name = project.bpmxPluginVars.suiActivitiName
                    type = 'zip'
                }
            }
            compile("org:suiactiviti:" + project.bpmxPluginVars.bpmxVersion) {
                artifact {
                    delegate.name = project.bpmxPluginVars.commonTestName
                    type = 'zip'
                }
            }
            compile("org:suiactiviti:" + project.bpmxPluginVars.bpmxVersion) {
                artifact {
                    delegate.name = project.bpmxPluginVars.commonLocationName
                    type = 'zip'
                }
            }
        }

        utils.deleteBpmxDirectory(project)
        File outputDir = new File(project.rootProject.projectDir.absolutePath + "/" + project.bpmxPluginVars.bpmxDirectory)
        if (!outputDir.exists()) {
            outputDir.mkdirs()
        }
        def ant = new AntBuilder()
        if (project.bpmxPluginVars.suiActivitiImpl) {
            // singleFile throws unless exactly one compile file name starts with
            // "<name>-<version>.zip", for example suiactiviti-1.2.zip for name suiactiviti and
            // version 1.2.
            File fileInput = project.configurations.compile.filter {
                it.name.startsWith(project.bpmxPluginVars.suiActivitiName + '-' + project.bpmxPluginVars.bpmxVersion + '.zip')
            }.singleFile

            // With overwrite false, a file already in the output directory is kept.
            ant.unzip(src: fileInput, dest: outputDir, overwrite: false)
        }
        if (project.bpmxPluginVars.commonTestImpl) {
            File fileInput2 = project.configurations.compile.filter {
                it.name.startsWith(project.bpmxPluginVars.commonTestName + '-' + project.bpmxPluginVars.bpmxVersion + '.zip')
            }.singleFile

            ant.unzip(src: fileInput2, dest: outputDir, overwrite: false)
        }
        if (project.bpmxPluginVars.commonLocationImpl) {
            File fileInput3 = project.configurations.compile.filter {
                it.name.startsWith(project.bpmxPluginVars.commonLocationName + '-' + project.bpmxPluginVars.bpmxVersion + '.zip')
            }.singleFile

            ant.unzip(src: fileInput3, dest: outputDir, overwrite: false)
        }
    }
}
