-- bootstrap: runs on the script thread once the libraries are registered; starts the app module.
ModuleManager.loadModule("script", "main", false)
