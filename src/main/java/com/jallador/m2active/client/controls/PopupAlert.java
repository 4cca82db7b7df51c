/*
 * Builds a modal alert popup with a title label, a message label and a bar of at most two buttons,
 * and registers it for scripts under the class name "Alert". Scripts set the title, message,
 * listener and button images through localSet. They add buttons with addButton, then call show,
 * which pushes a dimmed overlay screen and makes the alert the modal view. Pressing a button,
 * calling dismiss, or pressing Back when a cancel button exists all end in onEnd. onEnd tears the
 * overlay down and calls "alertDismissed" on the listener with the alert, the button text and the
 * button's position.
 */
package com.jallador.m2active.client.controls;

import a.a.a.a.h;
import a.a.a.a.i;
import a.a.a.a.b_2;
import com.jallador.m2active.client.pool.PoolItem;
import com.jallador.m2active.client.pool.PooledFlags;
import com.jallador.m2active.client.runtime.FocusManager;

public class PopupAlert extends View2 implements ViewObserver
{
	/**
	 * Filled in call order by addButton; both are compared in onEnd to report position 1 or 2.
	 */
	private Button firstButton, secondButton;
	private String firstButtonImage, secondButtonImage;
	/**
	 * Incremented before the checks in addButton, so a third call leaves it at 3 and throws.
	 */
	private int buttonCount = 0;
	private Label titleLabel, messageLabel;
	private View2 buttonBar = null;
	b_2 listener = null;
	/**
	 * Stays null when no cancel button was added; dismiss then reports a null button, and Back is
	 * not handled here.
	 */
	private Button cancelButton = null;

	public PopupAlert()
	{
		super("Alert");
		marginLeft = marginRight = 3;
		preferredHeight = 0;
		resizeToContent = true;
		// The image is loaded by name before backImage refers to it.
		ImageManager.getInstance().loadImage(null, "popup_background.326.9.png",
				Boolean.TRUE);
		backImage = "popup_background.326.9.png";
		layoutManager = LayoutManagers.verticalBoxLayout;
		titleLabel = new Label();
		titleLabel.align = 'c';
		titleLabel.setFontColor(0xffffff);
		titleLabel.preferredHeight = 4;
		titleLabel.setMarginTop(1);
		titleLabel.layoutHintValue = 1;

		messageLabel = new Label();
		messageLabel.align = 'c';
		messageLabel.setFontColor(0xffffff);
		messageLabel.setMargins(2);
		messageLabel.preferredHeight = 8;
		messageLabel.resizeToContent = true;

		buttonBar = new View2();
		// The bar gets a 2 by 1 grid layout only when a second button is added.
		buttonBar.preferredHeight = 7.6;
		buttonBar.layoutHintValue = 2;

		addSubView(titleLabel);
		addSubView(messageLabel);
		addSubView(buttonBar);
	}

	public static void registerAlert()
	{
		// commitClass runs after every method and property is registered.
		registerClass("Alert", PopupAlert.class);
		registerMethod("addButton", new AddButtonAction());
		registerMethod("addCancelButton", new AddCancelButtonAction());
		registerMethod("show", new ShowAction());
		registerMethod("dismiss", new DismissAction());
		registerLocalProperty("title");
		registerLocalProperty("message");
		registerLocalProperty("listener");
		registerLocalProperty("button1BackImage");
		registerLocalProperty("button2BackImage");
		commitClass();
	}

	@Override
	public void layout()
	{
		super.layout();
	}

	@Override
	protected boolean localSet(String name, String value)
	{
		boolean handled = false;
		// Each recognised name updates a label or a stored image name and returns true; any other
		// name goes to the superclass's result.
		if ("title" == name)
		{
			titleLabel.setText(value);
			handled = true;
		}
		else if ("message" == name)
		{
			messageLabel.setText(value);
			handled = true;
		}
		else if ("button1BackImage" == name)
		{
			firstButtonImage = value;
			handled = true;
		}
		else if ("button2BackImage" == name)
		{
			secondButtonImage = value;
			handled = true;
		}
		else
		{
			handled = super.localSet(name, value);
		}
		return handled;
	}

	@Override
	protected boolean localSet(String name, Object value)
	{
		boolean handled = false;
		// Only "listener" is handled here; a value that is not a b_2 throws ClassCastException at
		// the cast.
		if ("listener" == name)
		{
			listener = (b_2)value;
			handled = true;
		}
		else
		{
			handled = super.localSet(name, value);
		}
		return handled;
	}

	/**
	 * Images are picked when the button is added, so button1BackImage or button2BackImage must be
	 * set before the matching call. If no second image is set, adding the second button also
	 * switches the first button to the left variants, replacing any custom first image.
	 */
	public void addButton(String title, boolean cancel)
	{
		Button button;
		buttonCount++;
		button = new Button();
		button.setFontColor(0xffffff);
		button.text = title;
		button.preferredHeight = 8;
		button.setActionListener(this);
		if (buttonCount == 1)
		{
			firstButton = button;
			if (firstButtonImage == null)
			{
				firstButton.normalImageName = "Pop-up-button_single_nor.326.9.png";
				firstButton.pressedImageName = "Pop-up-button_single_pre.326.9.png";
				firstButton.focusedImageName = "Pop-up-button_single_foc.326.9.png";

			}
			else
			{
				firstButton.normalImageName = firstButtonImage;
				firstButton.pressedImageName = firstButtonImage;
				firstButton.focusedImageName = firstButtonImage;
			}
			buttonBar.addSubView(firstButton);
		}
		else if (buttonCount == 2)
		{
			buttonBar.layoutManager = LayoutManagers.getGridLayout(2, 1);
			secondButton = button;
			if (secondButtonImage == null)
			{
				secondButton.normalImageName = "Pop-up-button_right_nor.326.9.png";
				secondButton.pressedImageName = "Pop-up-button_right_pre.326.9.png";
				secondButton.focusedImageName = "Pop-up-button_right_foc.326.9.png";

				firstButton.normalImageName = "Pop-up-button_left_nor.326.9.png";
				firstButton.pressedImageName = "Pop-up-button_left_pre.326.9.png";
				firstButton.focusedImageName = "Pop-up-button_left_foc.326.9.png";
			}
			else
			{
				secondButton.normalImageName = secondButtonImage;
				secondButton.pressedImageName = secondButtonImage;
				secondButton.focusedImageName = secondButtonImage;
			}
			buttonBar.addSubView(secondButton);
		}
		else
		{
			throw new RuntimeException("Alert supports a maximum of 2 buttons");
		}
		// A later cancel button replaces an earlier one as the button that dismiss and Back
		// report.
		if (cancel)
		{
			cancelButton = button;
		}
	}

	public void show()
	{
		// The overlay fills the screen behind the alert with black at opacity 128 and centers the
		// alert on it.
		View2 overlay = new DelegatingView();
		overlay.backColorOpacity = 128;
		overlay.backColor = 0x000000;
		overlay.layoutManager = LayoutManagers.centerLayout;
		overlay.addSubView(this);
		Screen.pushScreen(overlay);
		FocusManager.setModalView(this);
	}

	public void setTitle(String s)
	{
		titleLabel.setText(s);
	}

	public void dismiss()
	{
		// Going through onEnd gives dismiss the same teardown and callback as a press of the
		// cancel button.
		onEnd(cancelButton);
	}

	public void setMessage(String s)
	{
		messageLabel.setText(s);
	}

	@Override
	public void onBegin(Button b)
	{}

	@Override
	public void onEnd(Button b)
	{
		// Steps undo show in reverse, then notify. For example, pressing the second button sends
		// {this, its text, 2.0}.
		FocusManager.clearModalView(this);
		Screen.popScreen();
		removeFromSuperView();
		Object[] args = new Object[] { this, b == null ? null : b.text,
				firstButton == b ? new Double(1) : secondButton == b ? new Double(
						2) : null };
		runMethodOnObject(listener, "alertDismissed", args);
	}

	@Override
	public void onMove(Button b)
	{}

	@Override
	public void handleInput(PoolItem p)
	{
		if (p instanceof PooledFlags)
		{
			PooledFlags pf = (PooledFlags)p;
			if (pf.isBack())
			{
				// Back is consumed only when a cancel button exists; super.handleInput still
				// receives every item.
				if (cancelButton != null)
				{
					dismiss();
					pf.markInUse();
				}
			}
		}
		super.handleInput(p);
	}

	private static final class ShowAction implements i
	{
		@Override
		public int a(h args, int nargs)
		{
			// The first argument is the alert itself, so a count of 1 means no extra arguments.
			if (nargs != 1)
			{
				throw new RuntimeException("Incorrect number of arguments, expecting none");
			}
			((PopupAlert)args.a(0)).show();
			return 0;
		}
	}

	private static final class DismissAction implements i
	{
		@Override
		public int a(h args, int nargs)
		{
			if (nargs != 1)
			{
				throw new RuntimeException("Incorrect number of arguments, expecting none");
			}
			((PopupAlert)args.a(0)).dismiss();
			return 0;
		}
	}

	private static final class AddButtonAction implements i
	{
		@Override
		public int a(h args, int nargs)
		{
			// The second argument is cast to String and used as the button title, with cancel
			// false.
			if (nargs != 2)
			{
				throw new RuntimeException("Incorrect number of arguments, expecting title");
			}
			((PopupAlert)args.a(0)).addButton((String)args.a(1), false);
			return 0;
		}
	}

	private static final class AddCancelButtonAction implements i
	{
		@Override
		public int a(h args, int nargs)
		{
			// Same as AddButtonAction, except that the new button becomes the cancel button.
			if (nargs != 2)
			{
				throw new RuntimeException("Incorrect number of arguments, expecting title");
			}
			((PopupAlert)args.a(0)).addButton((String)args.a(1), true);
			return 0;
		}
	}
}
