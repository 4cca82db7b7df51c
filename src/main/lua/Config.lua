-- /Config: run before any library is registered (only the Lua standard library is there).
Config = {
  smuxserver = "localhost",
  smuxport = 17010,
  smuxproject = "m2active",
  httpServers = { api = "http://localhost:17080/" }
}
VersionInfo = { buildNumber = 1 }
