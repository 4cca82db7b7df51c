-- The example app module: one screen with a label and a button whose click prints a line.
main = {}

FontManager.setDefaultFont("Sans", "Sans", 1.0, false)

local root = View.rootView()
root.layoutManager = LayoutManagers.verticalBoxLayout
root.backColor = 0xffffff
root.backColorOpacity = 255

local label = Label.new()
label:setFont("Sans", "Sans", 1.5, false, false)
label.text = "Hello from the main module"
label.fontColor = 0x000000
label:setMargins(4)
root:addSubView(label)

local button = Button.new()
button:setFont("Sans", "Sans", 1.2, false, false)
button.text = "Press me"
button.backColor = 0x3f51b5
button.backColorOpacity = 255
button.preferredHeight = 10
button:setMargins(4)
button.buttonListener = {
  buttonClicked = function(self, b) print("button clicked") end
}
root:addSubView(button)

print("main module loaded")
