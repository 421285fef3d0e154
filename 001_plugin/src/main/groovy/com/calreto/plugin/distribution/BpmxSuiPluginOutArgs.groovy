/*
 * Holds Sui Generis and Activiti version and coordinate values as plain Groovy properties.
 */
package com.calreto.plugin.distribution

class BpmxSuiPluginOutArgs {

    String suiGenerisVersion

    String activitiVersion

    String activitiGroupId

    String activitiArtifactId

}
