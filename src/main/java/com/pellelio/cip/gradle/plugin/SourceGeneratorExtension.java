/*
 * These are the settings for the plugin's sourceGenerator block in a build script. The test sets
 * inputPackage to demo.model, outputPackage to demo and alwaysClean to true or false.
 */
package com.pellelio.cip.gradle.plugin;

public class SourceGeneratorExtension {
    // 扫描Entity/Document的包路径
    private String inputPackage;

    // 生成源代码的包路径
    private String outputPackage;

    // 每次生成前是否清空generated文件夹
    private boolean alwaysClean;

    public String getInputPackage() {
        return inputPackage;
    }

    public void setInputPackage(String inputPackage) {
        this.inputPackage = inputPackage;
    }

    public String getOutputPackage() {
        return outputPackage;
    }

    public void setOutputPackage(String outputPackage) {
        this.outputPackage = outputPackage;
    }

    /**
     * A boolean defaults to false, so files already under generated/ stay unless the build sets
     * alwaysClean.
     */
    public boolean isAlwaysClean() {
        return alwaysClean;
    }

    public void setAlwaysClean(boolean alwaysClean) {
        this.alwaysClean = alwaysClean;
    }
}
