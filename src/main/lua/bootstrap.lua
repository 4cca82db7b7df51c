-- bootstrap: runs on the script thread once the libraries are registered; opens the connection to
-- the app server and asks for the app module "main" (the request waits until the link is up).
NetworkTransport.connectToServer()
ModuleManager.loadModule("script", "main", false)
