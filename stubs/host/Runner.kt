/*
 * Plays Gradle's command line, which this machine lacks: builds a project with Gradle's
 * ProjectBuilder, evaluates its build.gradle and runs each named task after the tasks it depends on,
 * each once. Arguments: the project directory, `-Dname=value` system properties, task names.
 */
package stubs

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.util.Properties
import java.util.jar.JarFile

import kotlin.system.exitProcess

import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.gradle.util.GradleVersion

/**
 * Makes the Gradle home that ProjectBuilder looks for around the copy of Gradle's API jar on the
 * class path: `lib/plugins`, and a link to that copy for each module and runtime jar it names.
 */
fun prepareGradleHome() {
    val jar = File(ProjectBuilder::class.java.protectionDomain.codeSource.location.toURI())
    val lib = jar.parentFile
    val version = GradleVersion.current().version
    File(lib, "plugins").mkdirs()
    JarFile(jar).use { entries ->
        entries.entries().asSequence().filter { it.name.endsWith("-classpath.properties") }.forEach { entry ->
            val runtime = Properties().apply { entries.getInputStream(entry).use { load(it) } }.getProperty("runtime").orEmpty()
            val module = entry.name.removeSuffix("-classpath.properties") + "-$version.jar"
            (runtime.split(',') + module).filter { it.isNotBlank() }.map { File(lib, it.trim()).toPath() }
                .filterNot { Files.exists(it, LinkOption.NOFOLLOW_LINKS) }
                .forEach { Files.createSymbolicLink(it, jar.toPath()) }
        }
    }
}

/**
 * Builds and evaluates the project in [projectDir] as Gradle does before it runs tasks.
 */
fun evaluatedProject(projectDir: File): Project {
    prepareGradleHome()
    val dir = projectDir.absoluteFile
    val project = ProjectBuilder.builder().withProjectDir(dir).withName(dir.name).build()
    (project as ProjectInternal).evaluate()
    return project
}

fun main(args: Array<String>) {
    val status = try {
        val (properties, names) = args.partition { it.startsWith("-D") }
        properties.map { it.removePrefix("-D").split('=', limit = 2) }.forEach { System.setProperty(it[0], it.getOrElse(1) { "" }) }
        val project = evaluatedProject(File(names.first()))
        val done = mutableSetOf<Task>()
        fun run(task: Task) {
            if (done.add(task)) {
                task.taskDependencies.getDependencies(task).forEach(::run)
                println("> Task ${task.path}")
                task.actions.forEach { it.execute(task) }
            }
        }
        names.drop(1).forEach { run(project.tasks.getByName(it)) }
        println("BUILD SUCCESSFUL")
        0
    } catch (failure: Throwable) {
        println("BUILD FAILED")
        generateSequence(failure) { it.cause }.mapNotNull { it.message }.distinct().forEach { println("> $it") }
        1
    }
    exitProcess(status)
}
