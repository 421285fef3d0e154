/*
 * Holds build identifiers and one flag per component archive that may be extracted.
 */
package com.calreto.plugin.distribution

class BpmxSuiPluginInArgs {
    String buildNumber
    String buildBranch
    String buildVersion
    String bpmxVersion

    boolean suiActivitiImpl

    boolean commonTestImpl

    boolean commonLocationImpl

    boolean commonUtilsImpl


}
