/*
 * Registers a bpmx extension on each project that applies this plugin, and on the root project
 * only adds a bpmxDependencies task. That task downloads the extension's distributions using its
 * token and url, and is skipped when each distribution reports itself up to date.
 */
package com.calreto.plugin.bootstrap

import com.calreto.plugin.Distribution

import java.util.function.Predicate

import javax.inject.Inject

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.internal.file.FileOperations
import org.gradle.internal.reflect.Instantiator

class BpmxBootStrapPlugin implements Plugin<Project> {

    private Instantiator instantiator
    private FileOperations fileOperations

    @Inject
    BpmxBootStrapPlugin(Instantiator instantiator, FileOperations fileOperations) {
        this.fileOperations = fileOperations
        this.instantiator = instantiator
    }

    @Override
    void apply(Project project) {

        // The existence check means a second apply on the same project adds no second extension or
        // task.
        if (project.extensions.findByName("bpmx") == null) {
            project.extensions.create("bpmx", BpmxPluginExtension)

            if (isRoot(project)) {
                project.task("bpmxDependencies") {

                    // The task is up to date only when every distribution is up to date.
                    outputs.upToDateWhen {
                        // allMatch on an empty list is true, so with no distributions declared the
                        // task always counts as up to date.
                        project.bpmx.distributions.parallelStream().allMatch(new Predicate<Distribution>() {
                            @Override
                            boolean test(Distribution distribution) {
                                distribution.upToDate(project)
                            }
                        })
                    }

                    doLast {
                        // Runs only when the up-to-date check fails, and gets the whole list at
                        // once.
                        Distribution.download(project.bpmx.distributions, project.bpmx.token, project.bpmx.url, project)
                    }
                }
            }
        }
    }

    private boolean isRoot(Project project) {
        project.parent == null
    }

}
