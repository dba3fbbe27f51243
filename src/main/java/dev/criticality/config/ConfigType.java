package dev.criticality.config;

/** The config files a setting can be registered in. */
public enum ConfigType {

    /**
     * One enum constant per config file.
     */
    COMMON,

    SERVER,

    CLIENT
}
