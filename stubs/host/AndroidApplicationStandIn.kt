/*
 * Plain stand-in for the Android application plugin ('com.android.application'), whose
 * implementation cannot run here. It does the host's part for the plugin and no more: it applies the
 * real AndroidBasePlugin, adds `androidComponents`, and once the build script has been evaluated
 * creates each variant's configuration and assemble task and calls the onVariants callbacks.
 */
package stubs

import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.ApplicationVariant
import com.android.build.api.variant.VariantOutput
import com.android.build.api.variant.VariantSelector
import com.android.build.gradle.api.AndroidBasePlugin

import java.lang.reflect.Proxy

import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * The stand-in's own block, `androidStandIn { }`, in place of the Android DSL.
 */
class AndroidStandInExtension {
    var applicationId: String = ""
    var versionName: String = ""
    val variants: MutableList<List<String>> = mutableListOf()

    fun variant(name: String, flavorName: String, buildType: String) {
        variants += listOf(name, flavorName, buildType)
    }
}

class AndroidApplicationStandIn : Plugin<Project> {
    override fun apply(project: Project) {
        project.plugins.apply(AndroidBasePlugin::class.java)
        val android = AndroidStandInExtension()
        project.extensions.add("androidStandIn", android)
        project.configurations.create("implementation")

        val callbacks = mutableListOf<(Any) -> Unit>()
        lateinit var selector: VariantSelector
        selector = standIn { member, _ -> if (member == "all") selector else unsupported(member) }
        project.extensions.add(
            AndroidComponentsExtension::class.java,
            "androidComponents",
            standIn { member, args ->
                @Suppress("UNCHECKED_CAST")
                when (member) {
                    "selector" -> selector
                    "onVariants" -> {
                        callbacks += args[1] as (Any) -> Unit
                        null
                    }
                    else -> unsupported(member)
                }
            },
        )

        project.afterEvaluate {
            android.variants.forEach { (name, flavorName, buildType) ->
                configurations.create("${name}Implementation").extendsFrom(configurations.getByName("implementation"))
                tasks.register("assemble" + name.replaceFirstChar { it.uppercase() })
                val output: VariantOutput = standIn { member, _ ->
                    if (member == "getVersionName") objects.property(String::class.java).value(android.versionName) else unsupported(member)
                }
                val variant: ApplicationVariant = standIn { member, _ ->
                    when (member) {
                        "getName" -> name
                        "getFlavorName" -> flavorName
                        "getBuildType" -> buildType
                        "getApplicationId" -> objects.property(String::class.java).value(android.applicationId)
                        "getOutputs" -> listOf(output)
                        else -> unsupported(member)
                    }
                }
                callbacks.forEach { it(variant) }
            }
        }
    }

    private fun unsupported(member: String): Nothing = throw UnsupportedOperationException("stand-in: $member")

    /**
     * Answers the members of [T] that the plugin calls, and `toString`.
     */
    private inline fun <reified T : Any> standIn(crossinline answer: (String, Array<out Any?>) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            if (method.name == "toString") T::class.java.simpleName else answer(method.name, args ?: emptyArray())
        } as T
}
