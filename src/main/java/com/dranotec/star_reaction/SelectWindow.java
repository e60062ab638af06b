/*
 * Runs a scrollable level-select panel: level buttons held in levels are sorted, grouped under
 * category header entities into displayList, stacked vertically and scrolled by moving two
 * container entities in 120-unit steps. Rows outside the band between the up and down buttons are
 * hidden and locked by cullItems. init creates the containers, so the header sets from
 * addStandardCategories or addClassicCategories must be added after it; levels may be added before
 * init, which then attaches them. Every change to the level set runs rebuildList, updateScroll and
 * cullItems in that order. Button presses and wheel input arrive through onEvent, and update keeps
 * culling while the list is moving.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Copyable;
import com.dranotec.core.Core;
import com.dranotec.core.DataReader;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity;
import com.dranotec.core.Entity2;
import com.dranotec.core.ErrorReport;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Flare;
import com.dranotec.core.InputManager2;
import com.dranotec.core.Log;
import com.dranotec.core.LogLevel;
import com.dranotec.core.Platform;
import com.dranotec.core.Polygon;
import com.dranotec.core.Shape;
import com.dranotec.core.ShapeType;
import com.dranotec.core.TouchState;
import com.dranotec.core.TransformField;
import java.util.ArrayList;
import java.util.Collections;

public final class SelectWindow extends Entity
{
	/**
	 * Rows in on-screen order, each a header entity or a level button. rebuildList replaces it
	 * with a fresh list, selectLevel takes scroll positions from it, and cullItems walks it.
	 */
	private ArrayList displayList;
	/**
	 * All LevelButton entities. rebuildList sorts this list in place, so positions used by
	 * getLevelButton follow the sorted order.
	 */
	public ArrayList			levels;

	/**
	 * Count of 120-unit scroll steps. scrollUp, scrollDown and selectLevel keep it between 0 and
	 * itemCount - 6.
	 */
	private int					scrollOffset;
	/**
	 * Number of rows (headers plus buttons) counted by the last rebuild. Scrolling only happens
	 * once it reaches 6.
	 */
	private int					itemCount;
	private StateButton			upButton;
	private StateButton			downButton;
	private Entity				background;

	/**
	 * Hit area for the mouse wheel, tested in onEvent against the pointer position.
	 */
	private Polygon				boxArea;

	private Entity				contentsObj;
	private Entity				categoryObj;

	private Entity				tutorialCategory;
	private Entity				funCategory;
	private Entity				easyCategory;
	private Entity				trickyCategory;
	private Entity				hardCategory;
	private Entity				insaneCategory;

	private Entity				classicCategory;
	private Entity				deluxeCategory;
	private Entity				endlessCategory;

	private static float		fadeTime	= 0.2f;
	public static final Easing	easeMode	= Easing.EASEOUT;
	/**
	 * Chooses which header set rebuildList uses; whichever add*Categories method ran last decides
	 * it.
	 */
	private boolean				classicMode	= false;

	private boolean	isAndroid;
	private boolean	unusedFlag;

	/** Set while the list was still moving on the last frame (see update). */
	private boolean	wasMoving;

	/** Cleared on creation; nothing pauses the window. */
	private boolean	paused;

	public SelectWindow(String name)
	{
		super(name);

		graphic.setTexture(Assets.get("gfx/ui/level_select_bg"));

		upButton = new StateButton("up_btn");
		upButton.load(Assets.get("dat/button_up"));
		((Flare) upButton.getComponent("CButton")).scale = 15.0f;
		// Aligns the up button's left edge with the panel's left edge, and its y is the top edge
		// plus 60 plus half the button's height.
		upButton.transform.setPosition(-graphic.getWidth() / 2 + upButton.getWidth() / 2.0f, -graphic.getHeight() / 2 + 60 + upButton.getHeight() / 2.0f, 10);
		upButton.animationStyle = 2;
		upButton.returnOnRelease = false;
		this.addChild(upButton);

		downButton = new StateButton("down_btn");
		downButton.load(Assets.get("dat/button_down"));
		((Flare) downButton.getComponent("CButton")).scale = 15.0f;
		// Places the down button 720 plus its own height below the up button, leaving a 720-unit
		// gap that matches the background box made in init.
		downButton.transform.setPosition(upButton.transform.getX(), upButton.transform.getY() + 720.0f + downButton.getHeight(), 10);
		downButton.animationStyle = 3;
		downButton.returnOnRelease = false;
		this.addChild(downButton);

		this.scrollOffset = 0;
		this.itemCount = 0;
		this.levels = new ArrayList();
		this.displayList = new ArrayList();

		this.hidden = false;
		this.paused = false;

		// Read by init to decide whether a gesture screen is added.
		this.isAndroid = Core.platform == Platform.ANDROID;
	}

	public final void setTexture(Assets asset)
	{
	}

	@Override
	public final void init()
	{
		// Guard so a second call cannot add the containers, background and listeners twice.
		if (this.initialized)
			return;
		super.init();

		this.transform.setPosition(0, Core.mainLayer.getHeight() - this.graphic.getHeight() / 2);

		this.contentsObj = Entity.create("contents_obj");
		this.contentsObj.transform.setPosition(0, 0, 1);
		this.contentsObj.transform.timing.duration = fadeTime;
		this.contentsObj.transform.timing.easing = easeMode;
		this.addChild(this.contentsObj);
		// Buttons created before init had no container to join, so they are attached here.
		for (Object o : this.levels)
			this.contentsObj.addChild((Entity) o);

		categoryObj = Entity.create("category_obj");
		categoryObj.transform.setPosition(0, 0, 1);
		categoryObj.transform.timing.duration = fadeTime;
		categoryObj.transform.timing.easing = easeMode;
		this.addChild(categoryObj);

		this.background = Entity.create("bg");
		this.background.setSize(960, 720);
		// The y is the up button's y plus half its height plus 360, half of the 720 background
		// height, so the box fills the gap between the two buttons.
		this.background.transform.setPosition(this.upButton.transform.getX(), this.upButton.transform.getY() + this.upButton.getHeight() / 2.0f + 360, 99);
		this.addChild(this.background);

		this.boxArea = (Polygon) Shape.create(ShapeType.BOX);
		this.boxArea.size.set(960, 720);
		// The wheel test gets world points, so the box takes the background's world position.
		this.boxArea.transform.setPosition(this.background.position.getAbsolute()[0], this.background.position.getAbsolute()[1]);

		if (isAndroid)
		{
			// On Android a gesture screen is laid over the background at z 999, with this window
			// passed to it.
			GestureInterpreterScreen screen = new GestureInterpreterScreen(this);
			screen.transform.setPosition(this.background.transform.getX(), this.background.transform.getY(), 999);
			this.addChild(screen);

		}

		// Registration is what routes up/down presses, select/deselect messages and wheel
		// scrolling to onEvent.
		Event.register(this, EventType.GUI);
		Event.register(this, EventType.MOUSE);

		// No rebuild has run yet, so cullItems only walks whatever displayList holds, which is
		// empty unless categories were already added.
		updateScroll();
		cullItems();
	}

	/**
	 * Creates the six standard headers with index properties 0 to 5 and adds them to displayList
	 * and categoryObj. It needs init to have run, because categoryObj is only created there. It
	 * also sets classicMode to false, which makes rebuildList pick these headers.
	 */
	public final void addStandardCategories()
	{
		this.tutorialCategory = Entity.create("category_tutorial");
		this.tutorialCategory.transform.setPosition(0, 0, -1);
		this.tutorialCategory.graphic.setTexture(Assets.get("gfx/ui/category/tutorial_header"));
		this.tutorialCategory.setProperty("index", 0);
		this.tutorialCategory.transform.timing.duration = fadeTime;
		this.tutorialCategory.transform.timing.easing = easeMode;
		this.tutorialCategory.visible = true;
		this.displayList.add(tutorialCategory);
		categoryObj.addChild(this.tutorialCategory);

		this.funCategory = Entity.create("category_fun");
		this.funCategory.transform.setPosition(0, 0, -2);
		this.funCategory.graphic.setTexture(Assets.get("gfx/ui/category/fun_header"));
		this.funCategory.setProperty("index", 1);
		this.funCategory.transform.timing.duration = fadeTime;
		this.funCategory.transform.timing.easing = easeMode;
		this.funCategory.visible = true;
		this.displayList.add(funCategory);
		categoryObj.addChild(this.funCategory);

		easyCategory = Entity.create("category_easy");
		easyCategory.transform.setPosition(0, 0, -2);
		easyCategory.graphic.setTexture(Assets.get("gfx/ui/category/easy_header"));
		easyCategory.setProperty("index", 2);
		easyCategory.transform.timing.duration = fadeTime;
		easyCategory.transform.timing.easing = easeMode;
		easyCategory.visible = true;
		displayList.add(easyCategory);
		categoryObj.addChild(easyCategory);

		trickyCategory = Entity.create("category_tricky");
		trickyCategory.transform.setPosition(0, 0, -2);
		trickyCategory.graphic.setTexture(Assets.get("gfx/ui/category/tricky_header"));
		trickyCategory.setProperty("index", 3);
		trickyCategory.transform.timing.duration = fadeTime;
		trickyCategory.transform.timing.easing = easeMode;
		trickyCategory.visible = true;
		displayList.add(trickyCategory);
		categoryObj.addChild(trickyCategory);

		hardCategory = Entity.create("category_hard");
		hardCategory.transform.setPosition(0, 0, -2);
		hardCategory.graphic.setTexture(Assets.get("gfx/ui/category/hard_header"));
		hardCategory.setProperty("index", 4);
		hardCategory.transform.timing.duration = fadeTime;
		hardCategory.transform.timing.easing = easeMode;
		hardCategory.visible = true;
		displayList.add(hardCategory);
		categoryObj.addChild(hardCategory);

		insaneCategory = Entity.create("category_insane");
		insaneCategory.transform.setPosition(0, 0, -2);
		insaneCategory.graphic.setTexture(Assets.get("gfx/ui/category/insane_header"));
		insaneCategory.setProperty("index", 5);
		insaneCategory.transform.timing.duration = fadeTime;
		insaneCategory.transform.timing.easing = easeMode;
		insaneCategory.visible = true;
		displayList.add(insaneCategory);
		categoryObj.addChild(insaneCategory);

		classicMode = false;

	}

	/**
	 * Creates the three classic headers with indexes 0 to 2 and sets classicMode to true.
	 * rebuildList then shows classic for TUTORIAL buttons, deluxe for FUN and endless for EASY.
	 */
	public final void addClassicCategories()
	{
		this.classicCategory = Entity.create("category_classic");
		this.classicCategory.transform.setPosition(0, 0, -2);
		this.classicCategory.graphic.setTexture(Assets.get("gfx/ui/category/category_classic"));
		this.classicCategory.setProperty("index", 0);
		this.classicCategory.transform.timing.duration = fadeTime;
		this.classicCategory.transform.timing.easing = easeMode;
		this.classicCategory.visible = true;
		this.displayList.add(classicCategory);
		categoryObj.addChild(this.classicCategory);

		this.deluxeCategory = Entity.create("category_deluxe");
		this.deluxeCategory.transform.setPosition(0, 0, -2);
		this.deluxeCategory.graphic.setTexture(Assets.get("gfx/ui/category/category_deluxe"));
		this.deluxeCategory.setProperty("index", 1);
		this.deluxeCategory.transform.timing.duration = fadeTime;
		this.deluxeCategory.transform.timing.easing = easeMode;
		this.deluxeCategory.visible = true;
		this.displayList.add(deluxeCategory);
		categoryObj.addChild(this.deluxeCategory);

		this.endlessCategory = Entity.create("category_endless");
		this.endlessCategory.transform.setPosition(0, 0, -2);
		this.endlessCategory.graphic.setTexture(Assets.get("gfx/ui/category/category_endless"));
		this.endlessCategory.setProperty("index", 2);
		this.endlessCategory.transform.timing.duration = fadeTime;
		this.endlessCategory.transform.timing.easing = easeMode;
		this.endlessCategory.visible = true;
		this.displayList.add(endlessCategory);
		categoryObj.addChild(this.endlessCategory);

		classicMode = true;
	}

	/**
	 * Casts each entry to Entity2 and appends it through addLevel, so every item triggers a full
	 * rebuild.
	 */
	public final void addLevels(ArrayList list)
	{
		for (int i = 0; i < list.size(); i++)
			this.addLevel((Entity2) list.get(i));
	}

	public final void addLevel(Entity2 levelData)
	{
		this.insertLevel(this.levels.size(), levelData);
	}

	/**
	 * The new button is always appended to levels. The index argument only becomes its "index"
	 * property, and rebuildList re-sorts the list.
	 */
	public final void insertLevel(int index, Entity2 levelData)
	{
		LevelButton obj = createLevelButton(levelData);
		obj.setProperty("index", index);
		levels.add(obj);
		// In awards mode a non-special level gets the order after the highest sort value among
		// buttons of its difficulty, the new one included. Example: values 0, 1 and 3 give order
		// 4, and with none above -1 the order is 0.
		if (GameState.mode == GameMode.AWARDS && !levelData.has("special"))
		{
			int lastOrderIndex = -1;
			for (Object o : levels)
			{
				LevelButton l = (LevelButton) o;
				if (l.getDifficulty() == obj.getDifficulty())
				{
					if (l.getSortValue() > lastOrderIndex)
					{
						lastOrderIndex = (int) l.getSortValue();
					}
				}
			}
			levelData.setOrder(lastOrderIndex + 1);
		}
		// Rebuilds, moves the containers to the current offset, lays out again and culls.
		this.rebuildList();

		this.updateScroll();
		refreshLayout();
		this.cullItems();
	}

	/**
	 * Detaches the button from both levels and its container, then redoes layout, scroll and
	 * culling.
	 */
	private void removeLevel(LevelButton button)
	{
		int index = (Integer) button.getProperty("index");
		levels.remove(button);
		contentsObj.removeChild(button);

		rebuildList();

		updateScroll();
		refreshLayout();
		cullItems();
	}

	/**
	 * Only the first button whose data matches is removed.
	 */
	public final void removeLevelFor(Entity2 target)
	{
		for (int i = 0; i < levels.size(); i++)
		{
			if (((LevelButton) levels.get(i)).matchesData(target))
			{
				removeLevel(((LevelButton) levels.get(i)));
				return;
			}
		}
	}

	/**
	 * Returns null for an index outside 0 to size - 1 instead of throwing.
	 */
	public final LevelButton getLevelButton(int index)
	{
		if (index >= 0 && index < levels.size())
			return (LevelButton) levels.get(index);
		return null;
	}

	private LevelButton createLevelButton(Entity2 levelData)
	{
		LevelButton obj = new LevelButton("level_button");
		obj.transform.setPosition(0, 0, -1);
		// Before init there is no contentsObj yet; init adds the buttons made so far.
		if (this.contentsObj != null)
			this.contentsObj.addChild(obj);
		// Back-reference so the button can reach this window.
		obj.selectWindow = this;
		obj.setLevelData(levelData);
		return obj;
	}

	/**
	 * Accepts "parent" or "parent|child", split at the first '|'. For example, "a|b|c" gives
	 * parent "a" and child "b|c". Names are matched with getName. When isSimulation is set, each
	 * found button receives a synthetic "press" event. The list then scrolls so the last found row
	 * sits two rows from the top.
	 */
	public final void selectLevel(String name, boolean isSimulation)
	{
		int index = 0;
		String parent;
		String child = "";

		if (name.indexOf("|") == -1)
			parent = name;
		else
		{
			parent = name.substring(0, name.indexOf("|"));
			child = name.substring(name.indexOf("|") + 1);
		}
		LevelButton p = null;
		LevelButton c = null;

		for (int i = 0; i < levels.size(); i++)
		{
			if (((LevelButton) levels.get(i)).getName().equals(parent))
			{
				p = (LevelButton) levels.get(i);
				// indexOf gives -1 if the button is not in displayList. The scroll clamp below
				// raises that to 0.
				index = displayList.indexOf(p);
				break;
			}
		}
		if (p == null)
		{
			Log.log(LogLevel.MAJOR, "Tried to get wrong LevelButton? Parent not found. Name: " + name);
			Log.log(LogLevel.MAJOR, "Parent: " + parent);
			Log.log(LogLevel.MAJOR, "Child: " + child);
			return;
		}

		if (isSimulation)
		{
			// hovered and pressing are set only for the duration of the synthetic press, then
			// cleared again.
			p.hovered = true;
			p.pressing = true;
			p.onEvent(new Event(p, EventType.GUI, "press"));
			p.pressing = false;
			p.hovered = false;
		}

		// A child is only looked up when the parent is not masked. Otherwise the scroll target
		// stays on the parent.
		if (!child.equals("") && !p.masked)
		{
			for (int i = 0; i < levels.size(); i++)
			{
				if (((LevelButton) levels.get(i)).getName().equals(child))
				{
					c = (LevelButton) levels.get(i);
					index = displayList.indexOf(c);
					break;
				}
			}
			if (c == null)
			{
				Log.log(LogLevel.MAJOR, "Tried to get wrong LevelButton? Child not found. Name: " + name);
				Log.log(LogLevel.MAJOR, "Parent: " + parent);
				Log.log(LogLevel.MAJOR, "Child: " + child);
				return;
			}
			if (isSimulation)
			{
				c.pressing = true;
				c.onEvent(new Event(c, EventType.GUI, "press"));
				c.pressing = false;
			}
		}

		// Example: with itemCount 10 and index 9, the offset starts at 7 and steps down to the
		// limit of 4. With index 1 it starts at -1 and steps up to 0.
		if (itemCount >= 6)
		{
			// Scroll to show the newly-selected button
			scrollOffset = index - 2;
			// Check bounds of scroll
			while (scrollOffset > itemCount - 6)
				scrollOffset--;
			while (scrollOffset < 0)
				scrollOffset++;
			this.updateScroll();
			this.cullItems();
		}
	}

	/**
	 * Lays the list out again: sorts the buttons, puts the section headers in and stacks the rows.
	 * Like the rebuild itself, it does nothing before init.
	 */
	public final void refreshLayout()
	{
		rebuildList();
	}

	/**
	 * Lays the list out again, then re-applies the scroll and the culling.
	 */
	public final void refresh()
	{
		refreshLayout();
		updateScroll();
		cullItems();
	}

	/**
	 * Drops the selection: every button goes back to its unpressed colour and the temporary child
	 * entries are removed, as on a "deselect" event.
	 */
	public final void clearSelection()
	{
		for (Object o : this.levels)
		{
			((LevelButton) o).applyColor(((LevelButton) o).outerRect);
		}
		removeTemporary();
	}

	/**
	 * Uses the same parent/child split as selectLevel, but only checks that the named buttons
	 * exist. It ignores masking, and the child only has to exist somewhere in levels.
	 */
	public final boolean canSelect(String name)
	{
		String parent;
		String child = "";

		if (name.indexOf("|") == -1)
			parent = name;
		else
		{
			parent = name.substring(0, name.indexOf("|"));
			child = name.substring(name.indexOf("|") + 1);
		}

		LevelButton p = null;
		LevelButton c = null;

		for (int i = 0; i < levels.size(); i++)
		{
			if (((LevelButton) levels.get(i)).getName().equals(parent))
			{
				p = (LevelButton) levels.get(i);
				break;
			}
		}
		if (p == null)
			return false;

		if (!child.equals(""))
		{
			for (int i = 0; i < levels.size(); i++)
			{
				if (((LevelButton) levels.get(i)).getName().equals(child))
				{
					c = (LevelButton) levels.get(i);
					break;
				}
			}
			if (c != null)
				return true;
			return false;
		}
		return true;
	}

	/**
	 * Walks levels in their current sorted order and selects the first match. In classic mode that
	 * is the first button not yet earned; otherwise it is the first button with an incomplete
	 * child, selected as "name|childName". If nothing matches, nothing is selected.
	 */
	public final void selectNextAvailable()
	{
		for (Object o : levels)
		{
			LevelButton l = (LevelButton) o;
			if (classicMode)
			{
				if (!l.isEarned())
				{
					selectLevel(l.getName(), true);
					return;
				}
			}
			else
			{
				int childIndex = l.firstIncompleteChild();
				if (childIndex != -1)
				{
					selectLevel(l.getName() + "|" + l.getChildName(childIndex), true);
					return;
				}
			}

		}
	}

	public final void scrollUp()
	{
		// The offset stops at 0, so extra presses at the top do nothing.
		if (scrollOffset <= 0)
			return;
		scrollOffset--;
		updateScroll();
	}

	public final void scrollDown()
	{
		// The offset never exceeds itemCount - 6. For example, with 8 rows it stops at 2, and with
		// fewer than 6 rows it never moves.
		if (scrollOffset >= this.itemCount - 6 || this.itemCount < 6)
			return;
		scrollOffset++;
		updateScroll();
	}

	private static float baseOffset()
	{
		return 0;
	}

	private void rebuildList()
	{
		// Before init, contentsObj and the headers do not exist, so rebuilds wait. With no levels,
		// itemCount stays 0, the displayList is emptied and the headers are culled.
		if (!this.initialized)
			return;

		itemCount = 0;
		if (this.levels.size() == 0)
		{
			this.displayList = new ArrayList();
			for (Object o : categoryObj.getChildren())
				((Entity) o).culled = true;
			return;
		}

		// Only top-level buttons (no parentButton) are sorted and then told their position through
		// selectChild.
		ArrayList parents = new ArrayList();
		for (Object o : levels)
		{
			LevelButton b = (LevelButton) o;
			if (b.parentButton == null)
			{
				parents.add(b);
			}
		}
		// A LevelButton with an empty name acts as the comparator for both sorts.
		Collections.sort(parents, new LevelButton(""));

		for (int i = 0; i < parents.size(); i++)
		{
			((LevelButton) parents.get(i)).selectChild(i);
		}

		Collections.sort(levels, new LevelButton(""));

		Category currentCat = Category.TUTORIAL;

		// reset existing section headers
		if (!this.classicMode)
		{
			// Every header of the active set is made visible before the headers this rebuild uses
			// are set invisible. cullItems later makes the in-band ones visible again.
			this.tutorialCategory.visible = true;
			this.funCategory.visible = true;
			this.easyCategory.visible = true;
			this.trickyCategory.visible = true;
			this.hardCategory.visible = true;
			this.insaneCategory.visible = true;
		}
		else
		{
			this.classicCategory.visible = true;
			this.deluxeCategory.visible = true;
			this.endlessCategory.visible = true;
		}

		// Headers left out of the display list stay undrawn; cullItems shows the listed ones.
		for (Object o : categoryObj.getChildren())
			((Entity) o).culled = true;

		// assign sections to a fresh display array
		this.displayList = new ArrayList();

		// Used to determine if we need to add a section header to the display list
		currentCat = ((LevelButton) this.levels.get(0)).getDifficulty();
		// add initial header
		switch (currentCat)
		{
			case TUTORIAL:
				if (!classicMode)
				{
					this.displayList.add(this.tutorialCategory);
					this.tutorialCategory.visible = false;
				}
				else
				{
					this.displayList.add(this.classicCategory);
					this.classicCategory.visible = false;
				}
				break;
			case FUN:
				if (!classicMode)
				{
					this.displayList.add(this.funCategory);
					this.funCategory.visible = false;
				}
				else
				{
					this.displayList.add(this.deluxeCategory);
					this.deluxeCategory.visible = false;
				}
				break;
			case EASY:
				if (!this.classicMode)
				{
					this.displayList.add(this.easyCategory);
					this.easyCategory.visible = false;
				}
				else
				{
					this.displayList.add(this.endlessCategory);
					this.endlessCategory.visible = false;
				}
				break;
			case TRICKY:
				this.displayList.add(this.trickyCategory);
				this.trickyCategory.visible = false;
				break;
			case HARD:
				this.displayList.add(this.hardCategory);
				this.hardCategory.visible = false;
				break;
			case INSANE:
				this.displayList.add(this.insaneCategory);
				this.insaneCategory.visible = false;
				break;
		}
		// The first header counts as a row.
		this.itemCount++;

		// populate display array and add other headers

		for (int i = 0; i < this.levels.size(); i++)
		{
			if (((LevelButton) this.levels.get(i)).getDifficulty() != currentCat)
			{
				currentCat = ((LevelButton) this.levels.get(i)).getDifficulty();
				switch (currentCat)
				{
					case TUTORIAL:
						if (!classicMode)
						{
							this.displayList.add(this.tutorialCategory);
							this.tutorialCategory.visible = false;
						}
						else
						{
							this.displayList.add(this.classicCategory);
							this.classicCategory.visible = false;
						}
						break;
					case FUN:
						if (!classicMode)
						{
							this.displayList.add(this.funCategory);
							this.funCategory.visible = false;
						}
						else
						{
							this.displayList.add(this.deluxeCategory);
							this.deluxeCategory.visible = false;
						}
						break;
					case EASY:
						if (!this.classicMode)
						{
							this.displayList.add(this.easyCategory);
							this.easyCategory.visible = false;
						}
						else
						{
							this.displayList.add(this.endlessCategory);
							this.endlessCategory.visible = false;
						}
						break;
					case TRICKY:
						this.displayList.add(this.trickyCategory);
						this.trickyCategory.visible = false;
						break;
					case HARD:
						this.displayList.add(this.hardCategory);
						this.hardCategory.visible = false;
						break;
					case INSANE:
						this.displayList.add(this.insaneCategory);
						this.insaneCategory.visible = false;
						break;
				}
				this.itemCount++;
			}

			this.displayList.add((Entity) this.levels.get(i));
			this.itemCount++;
		}

		// position entities

		float posY = 0.0f;
		for (int i = 0; i < this.displayList.size(); i++)
		{
			Entity item = (Entity) this.displayList.get(i);
			// A move with duration 0 and constant easing places each row at once, so only the
			// containers animate. Example: heights 60, 120 and 60 put rows at y 0, 60 and 180.
			item.transform.moveTo(0, posY, item.transform.getZ(), 0, Easing.CONSTANT);
			posY += item.getHeight();
		}
	}

	private void updateScroll()
	{
		if (this.contentsObj == null)
			return;
		// Example: with up button y U, height 100 and offset 2, this gives U + 50 - 240 + 60 = U -
		// 130. Both containers get the same target, so headers and buttons scroll together.
		float posY = upButton.transform.getY() + upButton.getHeight() / 2.0f - scrollOffset * (120) + 60;
		this.contentsObj.transform.moveTo(upButton.transform.getX(), posY);
		this.categoryObj.transform.moveTo(upButton.transform.getX(), posY);
	}

	// Show on-screen entities and hide off-screen entities
	public final void cullItems()
	{
		if (!this.initialized)
			return;

		// A row stays shown only when its y (container y plus its own y) lies strictly between 15
		// above the up button and 15 below the down button.
		float maxY = upButton.transform.getY() - 15;
		float minY = downButton.transform.getY() + 15;

		for (Object o : this.displayList)
		{
			Entity item = (Entity) o;
			Entity parent = (Entity) item.getParent();
			float itemY = parent.transform.getY() + item.transform.getY();
			if (itemY <= maxY || itemY >= minY)
			{
				// Off-band rows have their motion stopped and are hidden, culled and locked so
				// they take no input.
				item.transform.stop();
				item.visible = false;
				item.culled = true;
				item.locked = true;
			}
			else
			{
				item.visible = true;
				item.culled = false;
				item.locked = false;
				if (item instanceof StateButton)
				{
					((StateButton) item).clearActive();
				}
			}
		}
	}

	public final boolean removeTemporary()
	{
		// Matches are collected first because removeLevel changes levels, which cannot be done
		// while the loop walks it. Each removal redoes the full layout.
		ArrayList toRemove = new ArrayList();
		for (Object o : levels)
		{
			LevelButton b = (LevelButton) o;
			if (b.hasFlag("temporary"))
				toRemove.add(b);
		}
		for (Object o : toRemove)
		{
			removeLevel((LevelButton) o);
		}
		if (toRemove.size() > 0)
		{
			return true;
		}
		return false;
	}

	@Override
	public final void onEvent(Event event)
	{
		if (event.type == EventType.GUI)
		{
			if (event.source.name.equals("up_btn"))
			{
				// Each press or hold event scrolls one step and shrinks the button's flare by
				// 0.75, so three hold events take it from 15 to 12.75. Mouseup restores 15.
				if (event.message.equals("press") || event.message.equals("mousehold"))
				{
					this.scrollUp();
					((Flare) upButton.getComponent("CButton")).scale -= 0.75f;
					event.stop();
				}
				if (event.message.equals("mouseup"))
				{
					((Flare) upButton.getComponent("CButton")).scale = 15.0f;
					event.stop();
				}
			}
			if (event.source.name.equals("down_btn"))
			{
				if (event.message.equals("press") || event.message.equals("mousehold"))
				{
					this.scrollDown();
					((Flare) downButton.getComponent("CButton")).scale -= 0.75f;
					event.stop();
				}
				if (event.message.equals("mouseup"))
				{
					((Flare) downButton.getComponent("CButton")).scale = 15.0f;
					event.stop();
				}
			}
			// The event data is a name string in the form selectLevel expects.
			if (event.message.equals("select_item"))
			{
				selectLevel((String) event.data, true);
				event.stop();
			}
			else if (event.message.equals("deselect"))
			{
				// Unlike select_item, a deselect event is not stopped, so it also reaches the
				// Entity handler below.
				for (Object o : this.levels)
				{
					((LevelButton) o).applyColor(((LevelButton) o).outerRect);
				}
				removeTemporary();
			}

		}
		if (event.type == EventType.MOUSE)
		{
			if (event.message.equals("mouse_scroll"))
			{
				TouchState state = (TouchState) event.data;
				// Only wheel turns with the pointer inside the list box scroll it. The step count
				// comes from the input manager's mouse delta, and a positive delta scrolls down
				// one step per unit.
				if (boxArea.contains(state.position.getX(), state.position.getY()))
				{
					TouchState delta = InputManager2.getMouseDelta();
					if (delta.scroll > 0)
					{
						for (int i = 0; i < delta.scroll; i++)
							this.scrollDown();
					}
					if (delta.scroll < 0)
					{
						for (int i = 0; i < Math.abs(delta.scroll); i++)
							this.scrollUp();
					}
					event.stop();
				}
			}
		}
		// Anything this window did not stop goes to the base Entity handling.
		if (!event.isStopped())
			super.onEvent(event);
	}

	@Override
	public final void update(float frameTime)
	{
		super.update(frameTime);
		// still is true when the contents container has no running move, so a scroll tween is
		// treated as motion.
		boolean still = contentsObj.transform.isIdle();
		if (Core.platform != Platform.ANDROID)
		{
			// While rows slide, off Android, a mouse_move with the current mouse state is
			// dispatched each frame. This lets mouse listeners check the pointer again against
			// rows that moved under it.
			if (!still)
				Event.dispatch(new Event(null, EventType.MOUSE, "mouse_move", InputManager2.getMouseState()));
		}
		if (!still)
			cullItems();
		// The frame a move ends in culls once more, at the resting place.
		else if (wasMoving)
			cullItems();
		wasMoving = !still;

	}

	public static SelectWindow fromData(String source)
	{
		DataReader reader = new DataReader(source);

		// A type mismatch is reported as an error event, but parsing still goes on.
		if (!reader.getType().equals("<SelectWindow>"))
		{
			ErrorReport error = ErrorReport.fromKey("data_cast_fail");
			error.addDetail(reader.getType() + " =/= <SelectWindow>");
			Event.post(null, EventType.ERROR, "data_cast_fail", error);
		}

		SelectWindow newObj = new SelectWindow("select_window");
		while (reader.hasNext())
		{
			String next = reader.next();
			if (next.equals("base"))
			{
				// A "base" entry fills the Entity-level fields, and a "deserialize_action" entry
				// is stored as the "<SelectWindow>" property.
				Entity.deserializeInto(reader.next(), newObj);
			}
			else if (next.equals("deserialize_action"))
			{
				newObj.setProperty("<SelectWindow>", reader.next());
			}

		}
		return newObj;
	}

	/**
	 * Parses the same way fromData does and returns the window it builds.
	 */
	private static SelectWindow deserializeInto(String source, SelectWindow target)
	{
		DataReader reader = new DataReader(source);
		if (!reader.getType().equals("<SelectWindow>"))
		{
			ErrorReport error = ErrorReport.fromKey("data_cast_fail");
			error.addDetail(reader.getType() + " =/= <SelectWindow>");
			Event.post(null, EventType.ERROR, "data_cast_fail", error);
		}
		SelectWindow newObj = new SelectWindow("select_window");
		while (reader.hasNext())
		{
			String next = reader.next();
			if (next.equals("base"))
			{
				Entity.deserializeInto(reader.next(), newObj);
			}
			else if (next.equals("deserialize_action"))
			{
				newObj.setProperty("<SelectWindow>", reader.next());
			}

		}
		return newObj;
	}

	@Override
	public final Copyable copy()
	{
		SelectWindow clone = new SelectWindow(this.name);
		return this.copyInto(clone);
	}

	@Override
	public final Copyable copyInto(Copyable target)
	{
		SelectWindow clone;
		if (target == null)
			clone = new SelectWindow(new String(this.name));
		else
			clone = (SelectWindow) target;

		// Only the Entity-level copy runs, so the clone keeps the empty lists and zero scroll
		// state set by its constructor.
		super.copyInto(clone);

		return clone;
	}

	/**
	 * Delegates to fromData.
	 */
	private static Entity loadWindow(String source)
	{
		return SelectWindow.fromData(source);
	}
}
