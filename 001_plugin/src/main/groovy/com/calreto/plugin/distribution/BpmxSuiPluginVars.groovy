/*
 * Holds build, version and module settings; the name strings start with defaults, while the flags
 * start false and other strings start null.
 */
package com.calreto.plugin.distribution

/**
 * Хранилище общих данных
 */
class BpmxSuiPluginVars {
    // version num
    String buildNumber
    String buildBranch

    // full versions
    String buildVersion

    // bpmx version
    String bpmxVersion

    String bpmxDirectory = 'bpmx-common'

    /**
     * Each boolean flag pairs with the name string that follows it.
     */
    boolean suiActivitiImpl
    String suiActivitiName = 'suiactiviti'
    boolean commonTestImpl
    String commonTestName = 'common-test'
    boolean commonLocationImpl
    String commonLocationName = 'common-location'
    boolean commonUtilsImpl
    String commonUtilsName = 'common-utils'

    String activitiVersion
    String activitiGroupId
    String activitiArtifactId

    String suiGenerisVersion
    String suiGenerisName = 'suigeneris'
}
