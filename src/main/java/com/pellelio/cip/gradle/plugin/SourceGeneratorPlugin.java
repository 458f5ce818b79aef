/*
 * The plugin registers the sourceGenerator settings block and the generateSource task on the
 * project it is applied to.
 */
package com.pellelio.cip.gradle.plugin;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class SourceGeneratorPlugin implements Plugin<Project> {
    @Override
    public void apply(Project project) {
        // This name must match the block name used in build.gradle.
        project.getExtensions().create("sourceGenerator", SourceGeneratorExtension.class);
        // 扫描main source set编译后的class, 所以在classes之后运行
        project.getTasks().create("generateSource", SourceGeneratorTask.class).dependsOn("classes");
    }
}
