/*
 * Virtualised table view whose section count, row counts, row heights and cell views come either
 * from nativeTable or from functions cached off a scripted dataSource. reloadData() rebuilds the
 * row counts and the per-slot height table, then calls updateVisibleRows(), which adds or recycles
 * cells around the viewport. Every change to content's y is routed back into updateVisibleRows()
 * through TableContentView. firstVisibleIndex, visibleEndIndex, scrollOffset, bufferedHeight and
 * the spacer height are updated together and must stay consistent with content's children.
 * Scripted indices are 1-based and are converted to 0-based on the way in and back on every
 * callback.
 */
package com.jallador.m2active.client.controls;

import a.a.a.a.b_2;
import a.a.a.a.f;
import a.a.a.a.h;
import a.a.a.a.i;
import com.jallador.m2active.client.ObjectList;
import com.jallador.m2active.client.pool.PoolItem;
import com.jallador.m2active.client.pool.PoolPoint;
import com.jallador.m2active.client.pool.PooledFlags;
import com.jallador.m2active.client.platform.Graphics;
import com.jallador.m2active.client.runtime.TaskScheduler;
import java.util.Hashtable;

/**
 * Scrolling table that attaches views only for rows near the viewport. Every section has one flat
 * slot for its header, followed by its rows. content.children[0] is topSpacer, a spacer whose
 * height equals the rows scrolled off above (scrollOffset). Attached cells therefore start at
 * subview 1, and a flat index maps to subview flatIndex - firstVisibleIndex + 1.
 */
public class TableView extends ScrollView implements Runnable {

	/**
	 * -1 means each row's height is asked for from the data source; any other value is used for
	 * every row.
	 */
	double                      rowHeight          = -1;
	/**
	 * -1 means each header's height is asked for; otherwise this height is applied to all headers.
	 */
	double                      sectionHeaderHeight= -1;
	b_2                         dataSource         = null;
	/**
	 * Maps a reuse identifier to a list of detached cells. recycleCell appends to a list and
	 * dequeueCell takes from its front.
	 */
	private Hashtable           reusableViews      = new Hashtable();
	/**
	 * Attached slots form the half-open flat range [firstVisibleIndex, visibleEndIndex).
	 */
	private int                 firstVisibleIndex  = 0;
	private int                 visibleEndIndex    = 0;
	/**
	 * Counts header slots as well as rows. For example, two sections with 3 and 0 rows give 3+1 +
	 * 0+1 = 5.
	 */
	private int                 totalRowCount      = 0;
	private int                 sectionCount       = 1;
	private int[]               sectionRowCounts;
	/**
	 * Final height of every flat slot, filled once per reloadData and read by updateVisibleRows
	 * and scrollToRowAt.
	 */
	private double[]            rowHeights;
	private double              totalHeight        = 0;
	/**
	 * Total height of the slots skipped above the attached range, kept equal to the spacer's
	 * height.
	 */
	double                      scrollOffset       = 0;
	/**
	 * Y of the bottom edge of slot visibleEndIndex-1, i.e. the heights of both the skipped and the
	 * attached slots summed.
	 */
	double                      bufferedHeight     = 0;
	/**
	 * The yFrom of the previous update, which decides whether the next update runs the downward or
	 * the upward branch.
	 */
	double                      lastScrollY        = 0;
	private View2               topSpacer          = new View2();
	f                           getNumberOfSections= null;
	f                           getViewForRow      = null;
	f                           getNumberOfRows    = null;
	f                           didSelectRow       = null;
	f                           heightForRow       = null;
	f							heightForSectionHeader     = null;
	f							getViewForSectionHeader    = null;
	/**
	 * Set when a reload is queued and cleared by reloadData, so repeated non-forced reload
	 * requests queue only one run().
	 */
	private volatile boolean    reloadPending      = false;
	private ChildList     nativeTable        = null;
	/**
	 * Static, so the value set through reloadTable applies to every table. While true, reloadData
	 * does not restore focus.
	 */
	private static boolean      suppressScroll     = false;
	/**
	 * Shared result array: each indexPathFor call overwrites it, so callers read both entries
	 * before calling again.
	 */
	private int[]               indexPathBuffer    = new int[2];
	private boolean             firstLayout        = true;
	/**
	 * Makes attach() load the data only the first time.
	 */
	private boolean             loaded             = false;     
	private View2               pressedCell        = null;
	
	public TableView() {
		super("TableView");
		
		topSpacer.preferredHeight = 0;
		
		// content is replaced with a subclass that feeds y changes and unconsumed input back into
		// this table. The spacer is added first so that it stays child 0.
		content = new TableContentView();
		content.layoutManager = LayoutManagers.verticalBoxLayout;
		content.addSubView(topSpacer);
		
		addSubView(content);
	}
	
	public static final void register() {
		
		registerClass("TableView", TableView.class);
		registerParent("ScrollView");
		registerMethod("dequeueTableView", new DequeueFunction());
		registerMethod("dequeueTableRow", new DequeueFunction());
		registerMethod("reloadTable", new ReloadFunction());
		registerMethod("scrollToRow", new ScrollToRowFunction());
		registerLocalProperty("dataSource");
		registerLocalProperty("rowHeight");
		registerLocalProperty("sectionHeaderHeight");

		commitClass();
	}
	
	public boolean scrollBy(double deltaX, double deltaY, boolean immediate) {

		boolean success = super.scrollBy(deltaX, deltaY, immediate);
		// The visible rows are recalculated only when the superclass reports that the scroll
		// happened.
		if (success) {
			updateVisibleRows(false);
		}
		return success;
	}

	public void attach() {
		super.attach();
		if (!loaded) {
		  reloadData();
		}
	}

	protected void paintBackground(Graphics g) {

		super.paintBackground(g);
		
		// Only the first paint copies the table width onto content.
		if (firstLayout) {
			content.width = width;
			content.preferredWidth = width;
			firstLayout = false;
		}
	}
	
	private View2 getSectionHeaderView(int section) {
	
		View2 view =  null;

		if (nativeTable != null) {
			// Sections are 0-based internally but 1-based for the data source.
			view = nativeTable.getViewForSectionHeader(section + 1);
		} else {
			view = (View2) runMethodOnObject(dataSource, getViewForSectionHeader, new Double(section+1));
		}
		if (view != null) {
			view.rawset("parentTable", this);
			view.focusable = false;
		}
		return view;
	}


	private double getSectionHeaderHeight(int section) {

		double height = 0;
 		if (nativeTable != null) {
			height = nativeTable.heightForSectionHeader(section + 1);
		} else {
			Double result = (Double)runMethodOnObject(dataSource, heightForSectionHeader, new Double(section+1));
			if (result != null) {
				height = result.doubleValue();
			}
		}
		// A missing or zero height gives 0; any other height is rounded to a whole pixel.
		return height != 0 ? Screen.roundToPixel(height) : 0;
	}
	
	private View2 getCellView(int row, int section) {

		View2 view = null;
		
		if (nativeTable != null) {
			view = nativeTable.getViewForRow(row + 1, section + 1);
		} else {
			Object[] args = { new Double(row+1), new Double(section+1) };
			view = (View2) runMethodOnObject(dataSource, getViewForRow, args);
		}
		if (view != null) {
			view.rawset("parentTable", this);
			// Row cells can take focus, while header views are made unfocusable.
			view.focusable = true;
		}
		return view;
	}
	
	private double getCellHeight(int row, int section) {
		
		double height = 0;
	
		if (nativeTable != null) {
			height = nativeTable.heightForRow(row + 1, section + 1);
		} else {
			Object[] args = new Object[2];
			args[0] = new Double(row+1);
			args[1] = new Double(section+1);
			Double result = (Double) runMethodOnObject(dataSource, heightForRow, args);
			if (result != null) {
				height = result.doubleValue();
			}
		}

		return height != 0 ? Screen.roundToPixel(height) : 0;				
	}
	
	private int getSectionCount() {
		
		int count = 0;
		
		if (nativeTable != null) {
			count = nativeTable.getNumberOfSections();
		} else {
			
			Object countValue = runMethodOnObject(dataSource, getNumberOfSections, null);
			// Anything other than a Double, including no result, counts as one section.
			if (countValue != null && countValue instanceof Double) {
				count = ((Double)countValue).intValue();
			} else {
				count = 1;
			}	
		}
		
		return count;
		
	}
	
	private int getRowCount(int section) {
		
		int rowCount = 0;
		
		if (nativeTable != null) {
			rowCount = nativeTable.getNumberOfRows();
		} else {
			Object countValue = runMethodOnObject(dataSource, getNumberOfRows, new Double(section+1));
			// Anything other than a Double counts as zero rows.
			if (countValue != null && countValue instanceof Double) {
				rowCount = ((Double)countValue).intValue();
			}
		}
		
		return rowCount;
	}
	
	public void reloadData() {
		
		// Save focus
		
		View2 focusedChild = null;
		int focusedSection = -1;
		int focusedRow = -1;
		boolean focusLost = true;
		// Before content is cleared, the focused attached cell is found and its section and row
		// are recorded, since the cell itself is recycled. Child index = flat index -
		// firstVisibleIndex + 1.
		int index = firstVisibleIndex;
		while (index < visibleEndIndex) {
			View2 view = (View2)content.children.elementAt(index+1-firstVisibleIndex);
			if (content.focusedChild == view) {
				int[] path = indexPathFor(index);
				focusedSection = path[0];
				focusedRow = path[1];
				focusLost = !view.focused;
				break;
			}
			index++;
		}

		// Clear out all existing content
		
		double scrollY = content.y;
		// Removes children from the end until only the spacer remains, sending each to the reuse
		// pool.
		while (content.children.size() > 1) {
			View2 subView = (View2)content.children.elementAt(content.children.size()-1);
			subView.removeFromSuperView();
			recycleCell(subView);
		}
		
		int row = 0;
		int section = 0;
		double rowHeight = 0;
		
		// Set up initial state
		
		firstVisibleIndex = 0;
		// Resetting the range and offsets makes updateVisibleRows fill again from the top.
		visibleEndIndex = 0;
		scrollOffset = 0;
		bufferedHeight = 0;
		lastScrollY = 0;
		
		// How many sections do we have?
		
		sectionCount = getSectionCount();
		sectionRowCounts = new int[sectionCount];
		
		// Now how many rows for each section?
		
		totalRowCount = 0;
		for (section = 0; section < sectionCount; section++) {
			sectionRowCounts[section] = getRowCount(section);
			// The +1 reserves the header slot that precedes each section's rows.
			totalRowCount += sectionRowCounts[section] + 1;
		}
		
		rowHeights = new double[totalRowCount];		
		totalHeight = 0;
		for (int i = 0; i < totalRowCount; i++) {
			// row is -1 for a header.
			int[] indexPath = indexPathFor(i);
			section = indexPath[0];
			row = indexPath[1];
			// A header uses the fixed height unless that is -1, is clamped at 0, and becomes 0
			// when the data source returns no header view. updateVisibleRows then inserts an empty
			// View2 as a zero-height placeholder.
			if (row == -1) {
				if (sectionHeaderHeight == -1) {
					rowHeight = getSectionHeaderHeight(section);
				} else {
					rowHeight = sectionHeaderHeight;
				}
				if (rowHeight < 0) {
					rowHeight = 0;
				}
				View2 headerView = getSectionHeaderView(section);
				if (headerView == null) {
					rowHeight = 0;
				}
			} else {
				if (this.rowHeight == -1) {
					rowHeight = getCellHeight(row, section);
				} else {
					rowHeight = this.rowHeight;
				}
				if (rowHeight < 0) {
					rowHeight = 0;
				}
			}
			rowHeights[i] = rowHeight;
			totalHeight += rowHeight;
		}
		
		content.height = totalHeight;
		content.y = 0;
		
		topSpacer.height = 0;
		topSpacer.preferredHeight = 0;
		
		// Passing true forces the downward branch regardless of lastScrollY.
		updateVisibleRows(true);
		
		// Restores a previous downward scroll, clamped so the content cannot move past its end.
		// For example, height 500, no inset and totalHeight 800 give a minimum of -300: a saved
		// -450 becomes -300 and a saved -100 is kept. When the content is shorter than the view,
		// the minimum is clamped to 0.
		if (scrollY < 0) {
			double inset = getKeyboardInset();
			double minScrollY = height - inset - totalHeight;
			if (minScrollY > 0) {
				minScrollY = 0;
			}
			if (scrollY > minScrollY) {
				// Going through localSet makes TableContentView run updateVisibleRows for the
				// restored position.
				content.localSet("y", scrollY);
			} else {
				content.localSet("y", minScrollY);
			}
		}
		
		reloadPending = false;
		if (focusedSection != -1 && focusedRow != -1 && !suppressScroll) {

			// Focus is restored only if the recorded row is attached after the rebuild; index 0
			// would be the spacer.
			index = flatIndexOf(focusedSection, focusedRow) - firstVisibleIndex + 1;
			if (index > 0 && index < content.children.size()) {
				focusedChild = (View2)content.children.elementAt(index);
				content.setFocusedChild(focusedChild, 256);
				// If the old cell was the focused child but lacked focus, that state is passed on
				// with notifyFocusLost.
				if (focusLost) {
					notifyFocusLost(this, 256);
				}
			}
		}

		loaded = true;
	}
	
	/**
	 * Walks sections, spending one slot on the header and then the section's rows. With rows
	 * {2,1}: 0→(0,-1), 1→(0,0), 2→(0,1), 3→(1,-1), 4→(1,0), and 5 is out of range →(-1,-1).
	 */
	private int[] indexPathFor(int flatIndex) {
		int row = flatIndex;
		for (int section = 0; section < sectionCount; section++) {
			if (row == 0) {
				indexPathBuffer[0] = section;
				indexPathBuffer[1] = -1;
				return indexPathBuffer;
			}
			row--;
			if (row < sectionRowCounts[section]) {
				indexPathBuffer[0] = section;
				indexPathBuffer[1] = row;
				return indexPathBuffer;
			} else {
				row -= sectionRowCounts[section];
			}
		}
		indexPathBuffer[0] = -1;
		indexPathBuffer[1] = -1;
		return indexPathBuffer;
	}
	
	/**
	 * Inverse of indexPathFor: (1,0) with rows {2,1} gives 0+1 plus 2+1 = 4, and a row of -1
	 * yields the header slot. An index equal to totalRowCount still passes here, so callers check
	 * the upper bound themselves.
	 */
	private int flatIndexOf(int section, int row) {
		
		if (section < 0 || section >= sectionCount) {
			return -1;
		}
		int index = row + 1;
		for (int i = 0; i < section; i++) {
			index += sectionRowCounts[i] + 1;
		}
		return index > totalRowCount ? -1 : index;
	}
	
	public void layout() {

		super.layout();
		updateVisibleRows(false);
	}
	
	protected void layoutSubViews() {

		content.preferredWidth = width;
		super.layoutSubViews();
		// Restores the full scroll height after the superclass layout, even though only some rows
		// are attached.
		content.height = this.totalHeight;		
	}
	
	private void updateVisibleRows(boolean layoutPending) {
		
		// Viewport in content coordinates, with content.y negative when scrolled down. For
		// example, y = -300 and height 500 give yFrom 300, yTo 800, minY 290 and maxY 810.
		double yFrom = -content.y;
		double yTo = height + yFrom;
		double extentMargin = 10;
		

		View2 visibleChild ;
		
		double minY = yFrom - extentMargin;
		double maxY = yTo + extentMargin;
		double yOffset = 0;
		
		boolean layoutRequired = false;

		// The downward branch runs on a forced reload or when the viewport has not moved up.
		if (layoutPending || yFrom >= lastScrollY) {

			// Remove views at the top that have scrolled out of range
			
			if (visibleEndIndex > firstVisibleIndex) {

				visibleChild = (View2)content.children.elementAt(1);
				while (visibleChild != null) {
					// Detaches leading cells whose bottom lies above minY, moving each height plus
					// its margins into the spacer.
					if (visibleChild.y + visibleChild.height < minY) {
						layoutRequired = true;
						yOffset = topSpacer.height + visibleChild.height;
						visibleChild.removeFromSuperView();
						recycleCell(visibleChild);
						firstVisibleIndex++;
						topSpacer.preferredHeight = Screen.roundToPixel(yOffset + visibleChild.marginBottom + visibleChild.marginTop);
						topSpacer.height = Screen.roundToPixel(yOffset + visibleChild.marginBottom + visibleChild.marginTop);
						scrollOffset = yOffset;
						if (content.children.size() > 1) {
							visibleChild = (View2)content.children.elementAt(1);
						} else {
							visibleChild = null;
						}
					} else {
						break;
					}
				}
			}
			
			// Add new views at the end
			
			while (visibleEndIndex < totalRowCount && bufferedHeight <= maxY) {
				double height = 0;
				View2 cell = null;
				int[] indexPath = indexPathFor(visibleEndIndex);
				int section = indexPath[0];
				int row = indexPath[1];
				height = rowHeights[visibleEndIndex];
				if (row == -1) {
					cell = getSectionHeaderView(section);
					if (cell == null) {
						cell = new View2();
					}
					cell.preferredHeight = height;
				} else {
					// A row's view is requested only when it will be attached, so skipped rows
					// cost no data-source call.
					if (bufferedHeight + height >= minY) {						
						cell = getCellView(row, section);
						// Subtracts the vertical margins so the cell's outer height matches its
						// rowHeights entry.
						cell.preferredHeight = height  - Screen.roundToPixel(cell.marginBottom + cell.marginTop);
					}
				}
				
				if (bufferedHeight + height >= minY) {
					visibleEndIndex++;
					bufferedHeight += height;
					content.addSubView(cell);
					content.layout();
					layoutRequired = true;
				} else {
					firstVisibleIndex++;
					visibleEndIndex++;
					bufferedHeight += height;
					scrollOffset+= height;
					topSpacer.preferredHeight += height;
					topSpacer.height += height;
					layoutRequired = true;
				}
			}
		} else {
			
			// Moving up: remove views below the visible range
			
			while (visibleEndIndex > firstVisibleIndex) {
				visibleChild = (View2)content.children.elementAt(content.children.size()-1);
				yOffset = visibleChild.y;
				if (yOffset > maxY) {
					visibleEndIndex--;
					visibleChild.removeFromSuperView();
					recycleCell(visibleChild);
					bufferedHeight -= visibleChild.height + visibleChild.marginBottom +visibleChild.marginTop;
				} else {
					break;
				}
			}
			
			// Add new views at the beginning
			
			while (firstVisibleIndex > 0 && scrollOffset >= minY) {
				firstVisibleIndex--;
				double height = rowHeights[firstVisibleIndex];
				View2 cell = null;
				int[] indexPath = indexPathFor(firstVisibleIndex);
				int section = indexPath[0];
				int row = indexPath[1];
				if (row == -1) {
					cell = getSectionHeaderView(section);
					if (cell == null) {
						cell = new View2();
					}
					cell.preferredHeight = height;
				} else if (scrollOffset-height <= maxY) {
					cell = getCellView(row, section);
					cell.preferredHeight = height - Screen.roundToPixel(cell.marginBottom + cell.marginTop);
				}
				
				// A slot that lies entirely below maxY is not attached; the end index and
				// bufferedHeight are reduced instead, which keeps the range consistent.
				if (scrollOffset - height > maxY) {
					visibleEndIndex--;
					bufferedHeight -= height;
				} else {
					content.addSubView(cell, 1);
					content.layout();
				}
				
				scrollOffset -= height;
				topSpacer.preferredHeight -= height;
				topSpacer.height -= height;
				layoutRequired = true;
			}
		}
					
		// Stored so the next call can tell which way the viewport moved.
		lastScrollY = yFrom;
			
		if (layoutRequired) {
			invalidateLayout();
		}
	}
	
	
	protected void scrollToRowAt(int row, int section, boolean smooth) {

		int index = flatIndexOf(section, row);
		Rectangle rowBounds = new Rectangle(0,0, width, 0);
		if (index > -1 && index < totalRowCount) {
			// The row's top is the sum of all slot heights before it, headers included.
			for (int i = 0; i < index; i++) {
				rowBounds.y += rowHeights[i];
			}
			rowBounds.height = rowHeights[index];
			if (smooth) {
				// Smooth scrolling moves focus 225 ms later; ScrollTask recomputes the child index
				// at that point, because the attached range may have changed by then.
				TaskScheduler.getInstance().postDelayed(new ScrollTask(index), 225);
			} else {
				int displayIndex = index - firstVisibleIndex + 1;
				if (displayIndex > 0 && displayIndex < content.children.size()) {
					View2 focusedChild = (View2)content.children.elementAt(displayIndex);
					content.setFocusedChild(focusedChild,256);
				}
			}
			scrollRectIntoView(rowBounds, smooth);
		}
	}
	
	public void onCellEvent(PoolItem item) {
		
		if (item instanceof PoolPoint) {

			PoolPoint point = (PoolPoint)item;
			
			View2 view = content.findViewAt(point.getX(), point.getY());
			if (view != null) {
				view.dispatchEvent(item);
				if (point.getIndex() == 1 && !item.isInUse()) {
					clearPressedCell();
					// Child index minus 1 for the spacer gives the flat slot. For example,
					// firstVisibleIndex 6 and child index 2 give slot 7.
					int flatIndex = firstVisibleIndex + content.children.indexOf(view);
					int[] indexPath = indexPathFor(flatIndex - 1);
					int section = indexPath[0];
					int row = indexPath[1];
					// Headers (row -1) are never reported as selections.
					if (row > -1) {
						if (nativeTable != null) {
							nativeTable.didSelectRow(row + 1, section + 1);
						} else {
							Object[] args = { new Double(row + 1), new Double(section + 1)};
							runMethodOnObject(dataSource, didSelectRow, args);
						}
					}
				} else if (point.getIndex() == 3 && !item.isInUse()) {
					clearPressedCell();
					item.markInUse();
				} else if (point.getIndex() == 0 && !item.isInUse() && view.selectionEnabled && state == 1) {
					notifyFocusLost(this, 256);
					view.selected = true;
					view.focused = false;
					pressedCell = view;
					item.markInUse();
				}
				repaintView();
			}
		} else if (item instanceof PooledFlags) {

			PooledFlags flags = (PooledFlags)item;
			View2 focusedChild = content.focusedChild;
			if (focusedChild != null) {
				focusedChild.handleInput(item);
				// A select input that the child leaves unconsumed selects the focused row and
				// consumes the input.
				if (flags.isSelect() && !item.isInUse()) {
					content.setFocusedChild(focusedChild,256);
					int flatIndex = firstVisibleIndex + content.children.indexOf(focusedChild);
					int[] indexPath = indexPathFor(flatIndex - 1);
					int section = indexPath[0];
					int row = indexPath[1];
					if (row > -1) {
						item.markInUse();
						if (nativeTable != null) {
							nativeTable.didSelectRow(row + 1, section + 1);
						} else {
							Object[] args = { new Double(row + 1), new Double(section + 1) }; 
							runMethodOnObject(dataSource, didSelectRow, args);
						}
					}
				}
			}
		}
	}
	
	protected void onFocusGained(int direction) {

    	if (content != null) {
    		// Focus is passed to content, which becomes this view's focused child.
    		content.onFocusGained(direction);
    		focusedChild = content;
    	}

		focused = true;
		repaintView();
	}
	
    private void clearPressedCell() {

    	if (pressedCell != null && pressedCell.selected) {
    	  pressedCell.focused = false;
    	  pressedCell.selected = false;
    	  pressedCell.repaintView();
    	}
    	pressedCell = null;
    }

	
	private void recycleCell(View2 cell) {
		
		// Cells whose reuseIdentifier lookup gives null are not pooled; they are simply dropped.
		Object reuseId = vm.a((Object)cell.getLuaTable(), "reuseIdentifier");
		if (reuseId != null) {
			ObjectList existingList = (ObjectList)reusableViews.get(reuseId);
			if (existingList == null) {
				existingList = new ObjectList();
				reusableViews.put(reuseId, existingList);
			}
			existingList.appendElement(cell);
		}
	}
	
	/**
	 * Returns the oldest pooled cell for the identifier, or null when none is pooled.
	 */
	public View2 dequeueCell(String reuseIdentifier) {
		View2 view = null;
		ObjectList existingList = (ObjectList)reusableViews.get(reuseIdentifier);
		if (existingList != null && existingList.size() > 0) {
				view = (View2)existingList.elementAt(0);
				existingList.removeAt(0);
		}
		return view;
	}
	
	private class TableContentView extends View2 {
		
		public void handleInput(PoolItem item) {
			super.handleInput(item);
			if (!item.isInUse()) {
				onCellEvent(item);
			}
		}
		protected boolean localSet(String name, double value) {
			boolean success = super.localSet(name, value);
			// Every y change on the content, including scrolls and reloadData's restore,
			// recalculates the attached rows.
			if ("y"==name) {
				updateVisibleRows(false);
			}
			return success;
		}
	}
	
	private class ScrollTask implements Runnable {
		
		private int           index;
		
		public ScrollTask(int index) {
			this.index = index;
		}
	
		public void run() {
			int displayIndex = index - firstVisibleIndex + 1;
			if (displayIndex > 0 && displayIndex < content.children.size()) {
				View2 view = (View2)content.children.elementAt(displayIndex);
				content.setFocusedChild(view,256);
			}
		}
	}
		
	private final static class DequeueFunction implements i {
		public int a(h args, int nargs) {
			
			// Takes the table and a reuse identifier. A reused view gets prepareForReuse before it
			// is handed back.
			if (nargs != 2) {
				throw new RuntimeException("Incorrect number of arguments, expecting 'self' and dequeue id");
			}
			
			TableView tableView = (TableView) args.a(0);
			String dequeueId = (String) args.a(1);
			
			View2 view = tableView.dequeueCell(dequeueId);
			if (view != null) {
				TableView.runMethodOnObject(view, "prepareForReuse", null);
				args.a(view);
			} else {
				args.a(null);
			}
			
			return 1;
		}
	}
	
	private final static class ReloadFunction implements i {
		  public int a(h args, int nargs) {

		    if (nargs != 1 && nargs != 2  && nargs != 3) {
		      throw new RuntimeException("Incorrect number of arguments, expecting 'self' and optionally 'force'");
		    }
		    
		    boolean force = false;
		    TableView tableView = (TableView) args.a(0);

		    // force is read only with exactly two arguments; with three, only the static
		    // suppressScroll is set.
		    if (nargs == 2) {
		    	force = ((Boolean)args.a(1)).booleanValue();
		    }
		    
		    if (nargs == 3) {
		    	suppressScroll = ((Boolean)args.a(2)).booleanValue();
		    }

		    // Forced reloads run immediately; otherwise one run() is queued until reloadData
		    // clears the pending flag.
		    if (force) {
		    	tableView.reloadData();
		    } else if (!tableView.reloadPending){
		    	tableView.reloadPending = true;
		    	TaskScheduler.getInstance().postRunnable(tableView);
		    }
		    
		    return 0;
		  }
	}
	
	private final static class ScrollToRowFunction implements i {
		  public int a(h args, int nargs) {

		    if (nargs < 2) {
		      throw new RuntimeException("Incorrect number of arguments, expecting 'self'");
		    }
		    
		    boolean smooth = false;
		    TableView tableView = (TableView) args.a(0);
		    // Row and optional section arrive 1-based and are shifted to 0-based; without a
		    // section, the first section is used.
		    int row = (int)((Double)args.a(1)).doubleValue();
		    int section = 0;
		    if (nargs >= 3) {
		    	section = (int)((Double)args.a(2)).doubleValue();
		    	section -= 1;
		    }
		    row -= 1;

		    if (nargs == 4) {
		    	smooth = ((Boolean)args.a(3)).booleanValue();
		    }
		    
		    tableView.scrollToRowAt(row, section, smooth);
		    	
		    return 0;
		  }
	}
		
	protected boolean localSet(String name, double value) {

		boolean success;
		
		// rowHeight stays local, while sectionHeaderHeight is both stored and passed to the
		// superclass.
		if ("rowHeight" == name) {
			rowHeight = value;
			success = true;
		} else {

			if ("sectionHeaderHeight" == name) {
				sectionHeaderHeight = value;
			}
			success = super.localSet(name, value); 
		}
	    return success;
	}
	  
	protected Object localGet(String name) {
		    Object val;
		    // subViews reads as null from scripts.
		    if ("subViews" == name) {
		    	val = null;
		    } else if ("dataSource" == name) {
		    	val = dataSource;
		    } else if ("rowHeight" == name) {
		    	val = new Double(rowHeight);
		    } else if ("sectionHeaderHeight" == name) {
		    	val = new Double(sectionHeaderHeight);
		    } else {
		    	val = super.localGet(name);
		    }
		    return val; 
	}
	 
	 protected boolean localSet(String name, Object value) {

		 boolean success;
		 
		    if ("dataSource" == name) {
		    	// Caches each data-source function that is present. A missing function leaves any
		    	// function cached from an earlier data source in place. If the table is already
		    	// displayed, it reloads at once.
		    	dataSource = (b_2) value;
		    	Object didSelect = vm.a((Object)dataSource, "didSelectRow");
		    	if (didSelect instanceof f) {
		    		didSelectRow = (f) didSelect;
		    	}
		    	Object getViewForRowValue = vm.a((Object)dataSource, "getViewForRow");
		    	if (getViewForRowValue  instanceof f) {
		    		getViewForRow = (f) getViewForRowValue;
		    	}
		    	Object numSectionsValue = vm.a((Object)dataSource, "getNumberOfSections");
		    	if (numSectionsValue instanceof f) {
		    		getNumberOfSections = (f) numSectionsValue;
		    	}
		    	Object numRowsValue = vm.a((Object)dataSource, "getNumberOfRows");
		    	if (numRowsValue instanceof f) {
		    		getNumberOfRows = (f) numRowsValue;
		    	}
		    	Object heightForRowValue = vm.a((Object)dataSource, "heightForRow");
		    	if (heightForRowValue instanceof f) {
		    		heightForRow = (f) heightForRowValue;
		    	}
		    	Object heightForSectionHeaderValue = vm.a((Object)dataSource, "heightForSectionHeader");
		    	if (heightForSectionHeaderValue instanceof f) {
		    		heightForSectionHeader = (f) heightForSectionHeaderValue;
		    	}

		    	Object getViewForSectionHeaderValue = vm.a((Object)dataSource, "getViewForSectionHeader");
		    	if (getViewForSectionHeaderValue instanceof f) {
		    		getViewForSectionHeader = (f)getViewForSectionHeaderValue;
		    	}
		    	
		    	if (displayed) {
		    		this.reloadData();
		    	}
		    	success = true;
		    } else {
		    	success = super.localSet(name, value);
		    }
		    return success;
	    }
	 
	/**
	 * Runs the reload queued by ReloadFunction.
	 */
	public void run() {
		 
		 reloadData();
		 
	}
		  
}
