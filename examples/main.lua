-- The example app module: one screen with a label and a button whose click prints a line.
main = {}

FontManager.setDefaultFont("Sans", "Sans", 12, false)

local root = View.rootView()
root.layoutManager = LayoutManagers.verticalBoxLayout
root.backColor = 0xffffff
root.backColorOpacity = 255
root.exitOption = true

local label = Label.new()
label:setFont("Sans", "Sans", 12, false, false)
label.text = "Hello, M2Active"
label.preferredWidth = -1
label.preferredHeight = 10
label.fontColor = 0x000000
label:setMargins(4)
root:addSubView(label)

local button = Button.new()
button:setFont("Sans", "Sans", 14, false, false)
button.text = "Press me"
button.backColor = 0x90caf9
button.backColorOpacity = 255
button.preferredWidth = 40
button.preferredHeight = 10
button:setMargins(4)
button.buttonListener = {
  buttonClicked = function(self, b) print("button clicked") end
}
root:addSubView(button)

print("main module loaded")
