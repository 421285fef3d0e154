/*
 * Downloads and unpacks BPMX archives as a Gradle task, and acts only in the root project. It
 * copies the version and flags from bpmxPluginInArgs into bpmxPluginVars. It then skips the
 * download when suiactiviti.version inside the BPMX directory already records that version.
 * Otherwise it adds two zip artifacts to the compile configuration, empties the BPMX directory and
 * unzips the enabled archives into it. The version check has to run before the deletion, because
 * the deletion removes that marker file.
 */
package com.calreto.plugin

import org.gradle.api.DefaultTask
import org.gradle.api.Project
import org.gradle.api.tasks.TaskAction

class BpmxCommonDownload extends DefaultTask {
    @TaskAction
    def task() {
        println '\n==> BpmxCommonDownload'
        println 'project.name' + project.name
        println 'project.rootProject.name' + project.rootProject.name
        //如果不是当前项目非根项目跳过
        if (project != project.rootProject){
            return
        }

        //获得扩展参数
        copyBpmxVersion(project)

        //如果没有版本号，则直接返回
        if (project.bpmxPluginVars.bpmxVersion == null) {
            return
        }

        //检测suiactiviti状态
        //查找bpmx版本 如果已经下载了最新版本 返回
        if (hasSuiActivitiVersion(project)) {//如果是最新版本则不需要重新下载
            return
        }

        //添加依赖
        project.dependencies {
            // Both dependencies are added even when their flag is false, and they differ only in
            // artifact name.
            compile("org:suiactiviti:" + project.bpmxPluginVars.bpmxVersion) {
                artifact {
                    delegate.name = project.bpmxPluginVars.suiActivitiName
                    type = "zip"
                }
            }
            compile("org:suiactiviti:" + project.bpmxPluginVars.bpmxVersion) {
                artifact {
                    delegate.name = project.bpmxPluginVars.commonTestName
                    type = "zip"
                }
            }
        }

        //删除BPMX目录，因为BPMX目录是版本对应的
        deleteBpmxDirectory(project)

        File outputDir = new File(project.rootProject.projectDir.absolutePath + "/" + project.bpmxPluginVars.bpmxDirectory)
        if (!outputDir.exists()) {
            outputDir.mkdirs()
        }
        println 'outputDir.absolutePath= ' + outputDir.absolutePath

        def ant = new AntBuilder()
        if (project.bpmxPluginVars.suiActivitiImpl) {

            // singleFile fails unless exactly one file matches, e.g. name "x" with version "1.0"
            // must give one "x-1.0.zip".
            File fileInput = project.configurations.compile.filter {
                it.name.startsWith(project.bpmxPluginVars.suiActivitiName + "-" + project.bpmxPluginVars.bpmxVersion + ".zip")
            }.singleFile
            println 'fileInput.absolutePath= ' + fileInput.absolutePath
            ant.unzip(src: fileInput, dest: outputDir, overwrite: false)
        }
        if (project.bpmxPluginVars.commonTestImpl) {

            File fileInput2 = project.configurations.compile.filter {
                it.name.startsWith(project.bpmxPluginVars.commonTestName + "-" + project.bpmxPluginVars.bpmxVersion + ".zip")
            }.singleFile
            println 'fileInput2.absolutePath= ' + fileInput2.absolutePath
            // With overwrite false, a path present in both archives keeps the copy from the first
            // one.
            ant.unzip(src: fileInput2, dest: outputDir, overwrite: false)
        }
    }

    private void copyBpmxVersion(Project project) {
        project.bpmxPluginVars.bpmxVersion = project.bpmxPluginInArgs.bpmxVersion
        project.bpmxPluginVars.suiActivitiImpl = project.bpmxPluginInArgs.suiActivitiImpl
        project.bpmxPluginVars.commonTestImpl = project.bpmxPluginInArgs.commonTestImpl


        println 'bpmxVersion = ' + project.bpmxPluginVars.bpmxVersion
        println 'suiActivitiImpl = ' + project.bpmxPluginVars.suiActivitiImpl
        println 'commonTestImpl = ' + project.bpmxPluginVars.commonTestImpl
    }

    private boolean hasSuiActivitiVersion(Project project) {
        Properties propertiesSuiActiviti = new Properties()
        def suiActivitiVersion = null

        File suiActivitiVersionFile = new File(project.rootProject.projectDir.absolutePath + "/" + project.bpmxPluginVars.bpmxDirectory + "/suiactiviti.version")

        if (suiActivitiVersionFile.exists()) {
            suiActivitiVersionFile.withDataInputStream { propertiesSuiActiviti.load(it) }
            suiActivitiVersion = propertiesSuiActiviti.getProperty("build.number")
            // A file without build.number gives null here, so the result is false because the
            // task action has already ruled out a null version.
            return suiActivitiVersion == project.bpmxPluginVars.bpmxVersion
        }
        return false
    }

    private void deleteBpmxDirectory(Project project) {
        File suiActivitiDirectory = new File(project.rootProject.projectDir.absolutePath + "/" + project.bpmxPluginVars.bpmxDirectory)

        if (suiActivitiDirectory.exists()) {
            suiActivitiDirectory.deleteDir()
            println "BPMX Directory Delete"
        }
    }
}
