-- Example live-timing data for the stand-in app server (AppServer's fourth argument).
-- Each envelope's keys name MessageTypes.Envelope setters; lists go to the add methods.
return {
  snapshot = {
    { dimensions = { height = 1, width = 20 } },                        -- feed type: race
    { bundle = { items = {
        { rank = 1, label = "ALO", name = "F. Alonso", summary = "1:32.100", score = 5, count = 25 },
        { rank = 2, label = "HAM", name = "L. Hamilton", summary = "+0.512", score = 44, count = 18 } } } },
    { measure = { count = 2, ratio = 21.5 } },                           -- airTemp
  },
  broadcast = {
    { measure = { count = 1, ratio = 34.0 } },                           -- trackTemp
    { caption = { caption = "Safety car deployed" } },
    { index = { index = 3 } },                                           -- yellowscs
  },
}
