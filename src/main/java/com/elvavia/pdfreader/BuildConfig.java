package com.elvavia.pdfreader;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}
