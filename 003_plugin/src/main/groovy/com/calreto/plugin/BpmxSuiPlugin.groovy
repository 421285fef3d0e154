/*
 * Configures every project of a Gradle build for BPMX work. It adds a credentialed Ivy repository,
 * ensures the java and idea plugins, and registers three extension objects. It copies the platform
 * and Activiti versions through the utils helper, exposes jars from a shared directory as
 * dependencies, and registers download and distribution tasks. The steps are closures held in
 * fields and composed in apply.
 */
package com.calreto.plugin

import com.calreto.plugin.distribution.BpmxSuiPluginInArgs
import com.calreto.plugin.distribution.BpmxSuiPluginOutArgs
import com.calreto.plugin.distribution.BpmxSuiPluginVars
import com.calreto.plugin.distribution.BpmxSuiSolveDist
import org.gradle.api.Plugin
import org.gradle.api.Project

class BpmxSuiPlugin implements Plugin<Project> {

    BpmxSuiUtils utils = new BpmxSuiUtils()

    @Override
    void apply(Project project) {
        println '==================================='
        println '==          BPMX PLUGIN          =='
        println '==================================='
        // Groovy composition runs right to left, so for each project addCustomRepositories runs
        // first, then checkRequiredPlugins, then extraConfig.
        project.allprojects(extraConfig << checkRequiredPlugins << addCustomRepositories)
    }

    /**
     * Shared across every project handled by this plugin instance, so the Ivy repository is added
     * only on the first run.
     */
    boolean hasCustomRepositories = false

    /**
     * Проверяет наличие требуемых плагинов, если не находит - применяет их
     */
    Closure checkRequiredPlugins = {
        def checkPlugin = checkPluginName.curry(plugins)
        checkPlugin 'java'
        checkPlugin 'idea'
    }

    /**
     * Applies the plugin only when absent and returns null otherwise, so applying it twice never
     * happens.
     */
    Closure checkPluginName = { plugins, pluginName ->
        !plugins.hasPlugin(pluginName) ? plugins.apply(pluginName) : null
    }

    /**
     * Подключает локальные репозитории
     */
    Closure addCustomRepositories = {
        if (hasCustomRepositories) {
            return
        }
        def urlTeamcity = utils.getTeamcityUrl()
        project.repositories {
            repositories.ivy {
                url urlTeamcity
                credentials {
                    username = 'bpmx'
                    password = 'PASSWORD_PLACEHOLDER'
                }
                // For module core, revision 1.2 and artifact core.jar, the path is
                // core/1.2/core-1.2.jar, with the descriptor at core/1.2/teamcity-ivy.xml.
                layout 'pattern', {
                    artifact '[module]/[revision]/[artifact]-[revision].[ext]'
                    ivy '[module]/[revision]/teamcity-ivy.xml'
                }
            }
        }
        hasCustomRepositories = true
    }

    /**
     * Подключение артефактов и конфигурации плагина
     */
    Closure extraConfig = {
        project.extensions.create('bpmxPluginInArgs', BpmxSuiPluginInArgs)
        project.extensions.create('bpmxPluginOutArgs', BpmxSuiPluginOutArgs)
        project.extensions.create('bpmxPluginVars', BpmxSuiPluginVars)

        utils.copySuiGenerisVersion(project)
        utils.copyActivitiVersion(project)

        project.ext {
            bpmxCommon = project.fileTree(dir: project.rootProject.projectDir.absolutePath + '/' + project.bpmxPluginVars.bpmxDirectory + '/lib', include: '*.jar')
            bpmxCommonMetamodel = project.fileTree(dir: project.rootProject.projectDir.absolutePath + '/' + project.bpmxPluginVars.bpmxDirectory + '/metamodels', include: '*.jar')
            bpmxCommonTest = project.fileTree(dir: project.rootProject.projectDir.absolutePath + '/' + project.bpmxPluginVars.bpmxDirectory + '/test', include: '*.jar')
        }

        project.dependencies {
            // Activiti is added only when a version is known, with slf4j-api and the two Jackson
            // modules excluded.
            if (project.bpmxPluginVars.activitiVersion != null) {
                compile(group: project.bpmxPluginVars.activitiGroupId, name: project.bpmxPluginVars.activitiArtifactId, version: project.bpmxPluginVars.activitiVersion) {
                    exclude group: 'org.slf4j', module: 'slf4j-api'
                    exclude group: 'com.fasterxml.jackson.core', module: 'jackson-core'
                    exclude group: 'com.fasterxml.jackson.core', module: 'jackson-databind'
                }
            }
            compile project.bpmxCommon
            compile project.bpmxCommonMetamodel
            testCompile project.bpmxCommonTest
        }

        project.task('bpmxCommonDownload', type: BpmxSuiCommonDownload)
        project.task('bpmxSolveDist', type: BpmxSuiSolveDist)
        project.bpmxSolveDist.dependsOn bpmxCommonDownload
    }
}
