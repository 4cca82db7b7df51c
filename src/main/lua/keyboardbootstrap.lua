-- /keyboardbootstrap: runs on the script thread shortly after the start when the screen takes pointer
-- input; defines the on-screen keyboard's controller and hands it to KeyboardManager, which shows it
-- on the alert screen for a focused text field.
local keyboard = ControllerView.new()

-- the characters of the four keys left of the space bar, for each input constraint
local extras = {
  [KeyboardManager.KEYBOARD_NORMAL] = ".,?!",
  [KeyboardManager.KEYBOARD_EMAIL] = "@._-",
  [KeyboardManager.KEYBOARD_URL] = "/:.-",
  [KeyboardManager.KEYBOARD_PHONE] = "+*#,"
}
local extraKeys = {}

local function addKey(row, width, characters, label, type, color)
  local key = KeyboardButton.new()
  key:setFont("Sans", "Sans", 10, false, false)
  key.fontColor = 0x212121
  key.backColor = color or 0xeceff1
  key.backColorOpacity = 255
  key.border = true
  key.borderWidth = 1
  key.borderColor = 0x37474f
  key.layoutHint = row
  key.preferredWidth = width
  if characters then key.characters = characters end
  if label then key.text = label end
  if type then key.type = type end
  keyboard:addSubView(key)
  return key
end

local function addKeys(row, characters)
  for i = 1, #characters do
    addKey(row, 1, characters:sub(i, i))
  end
end

function keyboard:loadView()
  self.preferredHeight = 34
  self.layoutManager = LayoutManagers.keyboardLayout
  self.backColor = 0x37474f
  self.backColorOpacity = 255
  addKeys(0, "1234567890")
  addKeys(1, "qwertyuiop")
  addKeys(2, "asdfghjkl")
  addKeys(3, "zxcvbnm")
  addKey(3, 2, nil, "Del", KeyboardButton.TYPE_BACKSPACE, 0xb0bec5)
  addKey(4, 2, nil, "Hide", KeyboardButton.TYPE_DISMISS, 0xb0bec5)
  for i = 1, 4 do
    extraKeys[i] = addKey(4, 1, extras[KeyboardManager.KEYBOARD_NORMAL]:sub(i, i))
  end
  addKey(4, 2, " ", "space")
  addKey(4, 2, nil, "Enter", KeyboardButton.TYPE_RETURN, 0xb0bec5)
end

-- KeyboardManager.showWithConstraint: a text field's inputConstraint (0 counts as normal)
function keyboard:setConstraint(constraint)
  local characters = extras[constraint] or extras[KeyboardManager.KEYBOARD_NORMAL]
  for i = 1, 4 do
    extraKeys[i].characters = characters:sub(i, i)
  end
end

KeyboardManager.keyboardController = keyboard
