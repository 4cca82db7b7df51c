-- The services Platform creates (class names under com.jallador.m2active.client.android.hal.)
-- and the configuration values. src/build/mkconf.lua encodes this table into assets/configuration.table.
return {
  screen = "AndroidScreen",
  bitmapFactory = "AndroidBitmapFactory",
  fileFactory = "AndroidFileFactory",
  audioPlayer = "AndroidAudioPlayer",
  videoPlayer = "AndroidVideo",
  device = "AndroidDevice",
  crypto = "AndroidCryptoProvider",
  socketFactory = "AndroidSocketFactory",
  fontFactory = "AndroidFontFactory",
  persistenceManager = "AndroidPersistenceManager",
  locationProvider = "AndroidLocationProvider",
  httpClient = "AndroidHttpClient",
  emailClient = "AndroidEmailClient",
  platform = "AndroidPlatform",
  applicationName = "M2Active",
  alwaysDisplayMenu = false,
}
