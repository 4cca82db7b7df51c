-- Build step: encodes a Lua table of strings and booleans as an Options message
-- (repeated Match entry = 1; Match {left = 1, right = 2}; Option {enabled = 1 bool, name = 2 string}).
-- Usage: lua mkconf.lua <source.lua> <output>
local function varint(n)
  local s = ""
  while n >= 128 do s = s .. string.char(n % 128 + 128); n = math.floor(n / 128) end
  return s .. string.char(n)
end
local function field(tag, body) return string.char(tag) .. varint(#body) .. body end
local function option(v)
  if type(v) == "boolean" then return string.char(0x08, v and 1 or 0) end
  assert(type(v) == "string", "only strings and booleans")
  return field(0x12, v)
end
local t = dofile(arg[1])
local keys = {}
for k in pairs(t) do keys[#keys + 1] = k end
table.sort(keys)
local out = {}
for _, k in ipairs(keys) do
  out[#out + 1] = field(0x0a, field(0x0a, option(k)) .. field(0x12, option(t[k])))
end
local f = assert(io.open(arg[2], "wb"))
f:write(table.concat(out))
f:close()
