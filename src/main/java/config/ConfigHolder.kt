package config

/** The app's shared configuration, held by MainActivity.sharedConfig. */
class ConfigHolder
