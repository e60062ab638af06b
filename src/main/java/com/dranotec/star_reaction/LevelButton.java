/*
 * Represents one row of a SelectWindow list, which can be an award (Cooldown), a shop item
 * (PurchaseData), a child level under a set, or a top-level level set. The constructor loads the
 * layout, init finds the icon and sizes the row, and setLevelData then picks the label, status
 * icon and colors from the attributes of the data. selectWindow must be set and init must have run
 * before setLevelData, since it reads the window's width and the icon sprite. getDifficulty and
 * getSortValue give the keys that compare uses to order rows. onEvent handles presses: it recolors
 * every row in the window, dispatches the matching panel event, and for a level set inserts child
 * rows straight after itself.
 */
package com.dranotec.star_reaction;

import java.util.ArrayList;
import java.util.Comparator;

import com.dranotec.core.Assets;
import com.dranotec.core.Color;
import com.dranotec.core.Copyable;
import com.dranotec.core.Core;
import com.dranotec.core.DataReader;
import com.dranotec.core.Entity;
import com.dranotec.core.Entity2;
import com.dranotec.core.ErrorReport;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Flare;
import com.dranotec.core.TextElement;
import com.dranotec.core.util.Tokenizer;

// A button that brings up a panel on the screen. 

public final class LevelButton extends StateButton implements Comparator {    
    
    // Panel that lets us bring up stuff.
    public SelectWindow selectWindow = null;
    
    // Parent button.
    public LevelButton parentButton = null;
    
    // Level indexed by this button.
    // This might well be some other type of data, too...
    private Entity2 levelData = null;
    
    // Achievement indexed by this button.
    private Cooldown achievement = null;
    
    // Data for the item this button sells in the store.
    private PurchaseData shopData = null;
    
    // Color of the outer rectangle. Public so it can be changed by outside 
    // objects.
    public Color outerRect = null;
    
    // Color of the inner rectangle, used while the button is pressed.
    private Color innerRect = null;
    
    private boolean selected;
    
    // Status icon.
    private Entity iconSprite;
    
    private Flare pendingNode;
    
    /**
     * Counts presses of this button in a row; it is reset to 0 whenever another row in the same
     * window is pressed, and it drives the "Quintet" tint and the five-press check in onEvent.
     */
    private int pressCount;
    
    /**
     * Set by maskText and sent with "show_level_set_panel" so the panel can show that the set's
     * name is hidden.
     */
    public boolean masked;
    
    // Set while the pointer is taken to be over the button; SelectWindow sets it around a
    // simulated press.
    public boolean hovered;
    
    public LevelButton(String text) {
        super(text);
        // The layout must load before the getState calls below, because the four states and the
        // "CButton" state come from this data.
        load(Assets.get("dat/level_button"));
        
        // Clears the rollover sound of all four states before the "CButton" state is
        // selected.
        getState("default").rolloverSound = null;
        getState("on").rolloverSound = null;
        getState("off").rolloverSound = null;
        getState("disabled").rolloverSound = null;
        selectState("CButton");
        
        outerRect = null;
        innerRect = null;
        
        // Keeps x and y and sets the depth component to 1.
        position.set(position.getX(), position.getY(), 1);
        pressCount = 0;
        masked = false;
    }
    
    @Override
    public void init () {
        // Guarded so that repeated init calls do not set the size or flip the children again.
        if (initialized) {
            return;
        }
        
        super.init();
        
        // setLevelData places the icon at -width()/2, and setLabel fits text against width(), so
        // both depend on this size, e.g. the icon sits at x = -480.
        setSize(960.0f, 120.0f);
        position.tween.duration = 0.2f;
        position.tween.easing = SelectWindow.easeMode;
        
        // Initialize icon sprite.
        iconSprite = find("icon");
        // find("icon") must return a child from the loaded layout; setLevelData uses iconSprite
        // without a null check.
        iconSprite.repeat = false;
        
        // Flips every child on both axes except the text element, which stays readable.
        for (Entity next : getChildren()) {
            if (!next.name.equals("text")) {
                next.xFlip = true;
                next.yFlip = true;
            }
        }
        
        immutable = true;
    }
    
    // Computes the button's label, icon and colors from the kind of data
    // it represents.
    public void setLevelData(Entity2 ed) {
        // Branches are tried in order: "achievement" first, then "p_data", then
        // "parent_set_button" (a child level), and anything else is treated as a top-level
        // LevelSet.
        levelData = ed;
        
        // Reset the status icon.
        iconSprite.sprite.clear();
        // Clears the icon and moves it to the button's left edge so that a reused button does not
        // keep a stale icon or a stale placement.
        iconSprite.position.set(-width() / 2.0f, 0.0f);
        iconSprite.scale.set(1.0f, 1.0f);
        
        if (levelData.hasAttribute("achievement")) {
            achievement = (Cooldown) levelData.get("achievement");
            
            String name = achievement.getName();
            
            setLabel(name);
            
            if (achievement.isComplete()) {
                iconSprite.sprite.use(Assets.get("gfx/ui/level_button/status_award/earned"));
            } else {
                iconSprite.sprite.use(Assets.get("gfx/ui/level_button/status_award/unearned"));
            }
        } else if (levelData.hasAttribute("p_data")) {
            shopData = (PurchaseData) levelData.get("p_data");
            
            String str = shopData.getTitle();
            // Only the first line of a multi-line title is shown, e.g. "Deluxe\nMore levels" gives
            // the label "Deluxe".
            setLabel((new Tokenizer(str, "\n")).next());
            
            if (shopData.isOwned()) {
                iconSprite.sprite.use(Assets.get("gfx/ui/level_button/status_award/earned"));
            } else {
                iconSprite.sprite.use(Assets.get("gfx/ui/level_button/status_award/unearned"));
            }
        } else if (levelData.hasAttribute("parent_set_button")) {
            parentButton = (LevelButton) levelData.get("parent_set_button");
            // The attribute is removed once read, so the Level takes the child branch again only
            // if onEvent puts the parent reference back before the next insertion.
            levelData.remove("parent_set_button");
            // Child rows are indented 40 units to the right of their set's text.
            find("text").position.add(40.0f, 0.0f);
            
            // Child rows are flagged "temporary"; top-level set rows never get this flag.
            addFlag("temporary");
            if (!levelData.hasAttribute("special")) {
                // Any status other than these five leaves the icon empty.
                if ( ((Level)levelData).status == CompletionStatus.GOLD) {
                    iconSprite.sprite.use(Assets.get(
                        "gfx/ui/level_button/status_child/gold"
                    ));
                } else if ( ((Level)levelData).status == CompletionStatus.SILVER) {
                    iconSprite.sprite.use(Assets.get(
                        "gfx/ui/level_button/status_child/silver"
                    ));
                } else if ( ((Level)levelData).status == CompletionStatus.BRONZE) {
                    iconSprite.sprite.use(Assets.get(
                        "gfx/ui/level_button/status_child/bronze"
                    ));
                } else if ( ((Level)levelData).status == CompletionStatus.INCOMPLETE) {
                    iconSprite.sprite.use(Assets.get(
                        "gfx/ui/level_button/status_child/incomplete"
                    ));
                } else if ( ((Level)levelData).status == CompletionStatus.LOCKED) {
                    iconSprite.sprite.use(Assets.get(
                        "gfx/ui/level_button/status_child/locked"
                    ));
                }
            }
        } else {
            // Top-level sets are placed against the panel's left edge with a 5 unit margin, so
            // selectWindow must be set before this call.
            position.set(
                -selectWindow.width() / 2.0f + width() / 2.0f + 5.0f, 0.0f
            );

            // A special entry skips the status icon here; the "special" check below gives it a
            // plus icon.
            if (!levelData.hasAttribute("special")) {
                iconSprite.scale.set(1.0f, 1.0f);

                switch (((LevelSet) levelData).getStatus()) {
                case LOCKED:
                    iconSprite.sprite.use(Assets.get(
                        "gfx/ui/level_button/status_parent/locked"
                    ));
                    break;
                case INCOMPLETE:
                    iconSprite.sprite.use(Assets.get(
                        "gfx/ui/level_button/status_parent/incomplete"
                    ));
                    break;
                case BRONZE:
                    iconSprite.sprite.use(Assets.get(
                        "gfx/ui/level_button/status_parent/bronze"
                    ));
                    break;
                case SILVER:
                    iconSprite.sprite.use(Assets.get(
                        "gfx/ui/level_button/status_parent/silver"
                    ));
                    break;
                case GOLD:
                    iconSprite.sprite.use(Assets.get(
                        "gfx/ui/level_button/status_parent/gold"
                    ));
                    break;
                default:
                    break;
                }
            }
        }
        
        // A "special" attribute replaces any icon chosen above. The child or parent plus icon is
        // picked by whether parentButton was set, either in this call or an earlier one.
        if (levelData.hasAttribute("special")) {
            iconSprite.sprite.clear();
        
            if (parentButton != null) {
                iconSprite.sprite.use(Assets.get(
                    "gfx/ui/level_button/status_child/plus"
                ));
            } else {
                iconSprite.sprite.use(Assets.get(
                    "gfx/ui/level_button/status_parent/plus"
                ));
            }
        }
                
        // Shifts the icon left by half its own width, e.g. a 64-wide sprite gets an offset of -32.
        iconSprite.offset.set(-iconSprite.sprite.getWidth() / 2, 0.0f);
        
        updateBounds();
        
        // Awards and shop items keep the label chosen above; levels and sets show the data's own
        // name.
        if (achievement == null && shopData == null)
            setLabel(levelData.name);
        
        // Colors are only derived while outerRect is still null, so a color set from outside, or
        // by an earlier call, is kept.
        if (outerRect == null) {
            // TUTORIAL stays as the default when an award's count is not one of 5, 10, 15, 20 or
            // 30, e.g. a count of 7.
            Category category = Category.TUTORIAL;
            
            if (achievement == null && shopData == null) {
                if (parentButton != null) {
                    // A child level takes its parent set's category, so it shares the set's
                    // colors.
                    category = ((LevelSet) parentButton.levelData).category;
                } else {
                    category = ((LevelSet) levelData).category;
                }
            } else if (achievement != null) {
                switch (achievement.getCount()) {
                case 5:
                    category = Category.FUN;
                    break;
                case 10:
                    category = Category.EASY;
                    break;
                case 15:
                    category = Category.TRICKY;
                    break;
                case 20:
                    category = Category.HARD;
                    break;
                case 30:
                    category = Category.INSANE;
                    break;
                default:
                    break;
                }
            } else {
                // Shop items are colored by their edition.
                String edition = shopData.getCategory();
                if (edition.equals("classic")) {
                    outerRect = new Color(83.0f, 57.0f, 29.0f, 1.0f);
                    innerRect = new Color(154.0f, 105.0f, 54.0f, 1.0f);
                } else if (edition.equals("deluxe")) {
                    outerRect = new Color(83.0f, 80.0f, 35.0f, 1.0f);
                    innerRect = new Color(154.0f, 148.0f, 64.0f, 1.0f);
                } else if (edition.equals("endless")) {
                    outerRect = new Color(29.0f, 83.0f, 33.0f, 1.0f);
                    innerRect = new Color(55.0f, 153.0f, 61.0f, 1.0f);
                }
            }
            
            // Shop items set their colors above, so the category table is skipped for them.
            if (shopData == null) {
                switch (category) {
                    case TUTORIAL:
                        outerRect = new Color(83.0f, 28.0f, 79.0f, 1.0f);
                        innerRect = new Color(154.0f, 53.0f, 148.0f, 1.0f);
                        break;
                    case FUN:
                        outerRect = new Color(36.0f, 49.0f, 83.0f, 1.0f);
                        innerRect = new Color(68.0f, 92.0f, 154.0f, 1.0f);
                        break;
                    case EASY:
                        outerRect = new Color(29.0f, 83.0f, 33.0f, 1.0f);
                        innerRect = new Color(55.0f, 153.0f, 61.0f, 1.0f);
                        break;
                    case TRICKY:
                        outerRect = new Color(83.0f, 80.0f, 35.0f, 1.0f);
                        innerRect = new Color(154.0f, 148.0f, 64.0f, 1.0f);
                        break;
                    case HARD:
                        outerRect = new Color(83.0f, 57.0f, 29.0f, 1.0f);
                        innerRect = new Color(154.0f, 105.0f, 54.0f, 1.0f);
                        break;
                    case INSANE:
                        outerRect = new Color(83.0f, 27.0f, 27.0f, 1.0f);
                        innerRect = new Color(154.0f, 49.0f, 49.0f, 1.0f);
                        break;
                    default:
                        break;
                }
            }
            
            // The outer color is shown at rest; onEvent switches to innerRect while the row is
            // selected.
            applyColor(outerRect);
        }
    }
    
    // Get name of button's level.
    public String getLevelName() {
        // Shop rows are named by SKU; other rows use the data name, or placeholder text if
        // setLevelData has not run yet.
        if (shopData == null) { // Regular data.
            if (levelData == null) {
                return "null level data...";
            } else {
                return levelData.name;
            }
        } else { // Shop data.
            return shopData.getSku();
        }
    }
    
    /**
     * The name SelectWindow finds this entry by (selectLevel, canSelect): the level, set, award or
     * shop item it shows, not the entity name every list button shares.
     */
    @Override
    public String getName() {
        return getLevelName();
    }
    
    /**
     * Only shop ownership counts; awards and levels always report false here.
     */
    public boolean isEarned() {
        if (shopData != null) {
            return shopData.isOwned();
        } else {
            return false;
        }
    }
    
    /**
     * Reads the current label, so it must be called after setLevelData. Each non-space character
     * becomes '?' and spaces are kept so that word lengths still show, e.g. "Star Set" becomes
     * "???? ???".
     */
    public void maskText() {
        masked = true;
        String text = ((TextElement) find("text")).getText();
        
        String maskedText = "";
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != ' ') {
                maskedText += '?';
            } else {
                maskedText += ' ';
            }
        }
        
        setLabel(maskedText);
    }

    /**
     * Gives the same ordering as compare: lower difficulty ordinal first, then lower sort value.
     * In CUSTOM mode, top-level non-special rows of equal difficulty are compared by name,
     * ignoring case. A null on either side gives 0.
     */
    private static int compareButtons(LevelButton first, LevelButton second) {
        int ret = 0;
        
        if (GameState.mode != GameMode.CUSTOM) {
            LevelButton a = first, b = second;
            
            // First compare the level's difficulty.
            // Return early, since this is the most important factor.
            if (a == null || b == null)
                return ret;

            if (a.getDifficulty().ordinal() <
                b.getDifficulty().ordinal()
            ) {
                ret = -1;
                return ret;
            } else if (a.getDifficulty().ordinal() >
                b.getDifficulty().ordinal()
            ) {
                ret = 1;
                return ret;
            }

            // If difficulties are equal, just compare the level's
            // scripted sort order.
            if (a.getDifficulty() == b.getDifficulty()) {
                if (a.getSortValue() < b.getSortValue()) {
                    ret = -1;
                } else if (a.getSortValue() == b.getSortValue()) {
                    ret = 0;
                } else {
                    ret = 1;
                }
            } else {
                ret = 1;
            }
        } else {
            LevelButton a = first, b = second;
            
            // First compare the level's difficulty.
            // Return early, since this is the most important factor.
            if (a == null || b == null)
                return ret;

            if (a.getDifficulty().ordinal() <
                b.getDifficulty().ordinal()
            ) {
                ret = -1;
                return ret;
            } else if (a.getDifficulty().ordinal() >
                b.getDifficulty().ordinal()
            ) {
                ret = 1;
                return ret;
            }

            // If difficulties are equal, just compare the level's
            // scripted sort order.
            if (a.getDifficulty() == b.getDifficulty()) {
                // In custom mode, top-level entries are sorted by name.
                if (a.parentButton == null && b.parentButton == null && 
                    a.levelData != null && b.levelData != null &&
                    !a.levelData.hasAttribute("special") &&
                    !b.levelData.hasAttribute("special")
                ) {
                    if (a.levelData == null) {
                        return -1;
                    } else if (b.levelData == null) {
                        return 1;
                    } else {
                        return String.CASE_INSENSITIVE_ORDER.compare(
                            a.levelData.name, b.levelData.name
                        );
                    }
                } else {
                    if (a.getSortValue() < b.getSortValue()) {
                        ret = -1;
                    } else if (a.getSortValue() == b.getSortValue()) {
                        ret = 0;
                    } else {
                        ret = 1;
                    }
                }
            } else {
                ret = 1;
            }
        }
        
        return ret;
    }
    
    /**
     * An award count of 5, 10, 15, 20 or 30 maps to a category; shop editions map classic to
     * TUTORIAL, deluxe to FUN and endless to EASY. Rows with no level data report INSANE.
     * Otherwise the category comes from the LevelSet, which is the parent's set for a child row.
     */
    public Category getDifficulty() {
        if (achievement != null) {
            switch (achievement.getCount()) {
            case 5:
                return Category.FUN;
            case 10:
                return Category.EASY;
            case 15:
                return Category.TRICKY;
            case 20:
                return Category.HARD;
            case 30:
                return Category.INSANE;
            default:
                break;
            }
        }
        
        if (shopData != null) {
            String edition = shopData.getCategory();
            if (edition.equals("classic")) {
                return Category.TUTORIAL;
            }
            if (edition.equals("deluxe")) {
                return Category.FUN;
            }
            if (edition.equals("endless")) {
                return Category.EASY;
            }
        }
        
        if (levelData == null) {
            return Category.INSANE;
        }
        
        if (parentButton == null) {
            return ((LevelSet) levelData).category;
        }
        return ((LevelSet) parentButton.levelData).category;
    }
    
    /**
     * 99999 puts rows without data at the end. A child row sorts just after its parent: a parent
     * value of 3 with a level value of 2 gives 3 + 0.00001 + 0.00002 = 3.00003, which falls before
     * the next set at 4.
     */
    public float getSortValue() {
        if (levelData == null) {
            return 99999.0f;
        }
        
        if (parentButton == null) {
            return levelData.getSortValue();
        } else {
            return parentButton.getSortValue() +
                    0.00001f +
                    0.00001f * levelData.getSortValue();
        }
    }
    
    // Stores the button's place in the sorted list as its data's sort value.
    public void selectChild(int index) {
        // setLevelData must have run first, since levelData is dereferenced without a check.
        levelData.setOrder(index);
    }
    
    // Does param refer to our level data?
    public boolean matchesData(Entity2 test) {
        // Compares by reference, not with equals. A shop row matches its PurchaseData object, not
        // the Entity2 that held "p_data".
        if (shopData == null) { // Is a regular level.
            if (levelData != null) {
                if (levelData == test) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else { // Is shop data.
            if (shopData == test) {
                return true;
            } else {
                return false;
            }
        }
    }
    
    // Only meaningful for level sets.
    public int firstIncompleteChild () {
        // Reads levelData before any other check, so setLevelData must have run.
        if (levelData.hasAttribute("achievement") || shopData != null) {
            // Not a level set.
            return -1;
        }
        
        if (parentButton != null) {
            // We're not a level set.
            return -1;
        } else {
            // Returns the index of the first level that is INCOMPLETE or LOCKED, e.g. statuses
            // [GOLD, SILVER, LOCKED] give 2. It returns -1 when every level has a medal.
            LevelSet set = (LevelSet) levelData;
            for (int i = 0; i < set.getLevelCount(); i++) {
                if (set.getLevel(i).status == CompletionStatus.INCOMPLETE ||
                    set.getLevel(i).status == CompletionStatus.LOCKED
                ) {
                    return i;
                }
            }
        }
        
        return -1;
    }
    
    // Only meaningful for level sets; returns "" otherwise.
    public String getChildName (int index) {
        // Awards, shop items and child rows have no child levels and give "".
        if (levelData.hasAttribute("achievement") || shopData != null) {
            return "";
        }
        
        if (parentButton != null) {
            // We're not a level set.
            return "";
        } else {
            LevelSet set = (LevelSet) levelData;
            // index refers to the set's own level order, the same order firstIncompleteChild
            // counts in.
            return set.getLevel(index).name;
        }
    }
    
    @Override
    public void setLabel (String text) {
        // The text element is updated as well as the state label, so the shown text and its fit
        // are handled here.
        super.setLabel(text);
        TextElement t = (TextElement) find("text");
        if (t != null) {
            // Each loop pass lowers the scale by 0.01 until the text's right edge, measured from
            // the button's left edge, is within width() - 10. For example, text at x = -400 with
            // width 900 gives 80 + 900 = 980 > 950, so it shrinks. The scale is never raised here,
            // so shrinking carries over between calls.
            t.repeat = false;
            t.setText(text);
            // Shrink the text until it fits inside the button.
            while (t.position.getX() - 
                -width()/2.0f + t.width() > width() - 10.0f
            ) {
                t.scale.add(-0.01f, -0.01f);
            }
        }
    }

    @Override
    public void onEvent(Event event) {
        // Only "press" GUI events sent by this button itself are handled; any other event goes to
        // the superclass.
        if (event.type == EventType.GUI &&
            event.source == this &&
            event.message.equals("press")
        ) {
            // Select the button.
            pressCount += 1;
            // Every other row loses its press count and tint, and every non-special row, this one
            // included, goes back to its outer color. This reset must come before this row is
            // highlighted below.
            for (LevelButton b : (ArrayList<LevelButton>) selectWindow.levels) {
                if (b != this) {
                    b.pressCount = 0;
                    b.tint.set(1.0f, 1.0f, 1.0f, 1.0f);
                }
                if (!b.levelData.hasAttribute("special"))
                    b.applyColor(b.outerRect);
            }
            // A pressed row shows innerRect; special rows keep their own look.
            if (!levelData.hasAttribute("special"))
                applyColor(innerRect);
            
            if (parentButton != null) {
                // The parent set row is highlighted together with the pressed child.
                parentButton.applyColor(parentButton.innerRect);
                
                // Show the child level's panel.
                if (!levelData.hasAttribute("special")) {
                    Event.dispatch(new Event(
                        this,
                        EventType.GUI,
                        "show_level_panel",
                        levelData
                    ));
                }
            } else {
                if (achievement != null) {
                    // For the award named "Quintet", the tint fades with each press: m = 1 -
                    // pressCount / 5, so 1 press gives the tint (1, 0.64, 0.8) and 5 presses give
                    // (1, 0, 0).
                    boolean special = achievement.getName().equals("Quintet");
                    boolean mEE = special;
                    if (special) {
                        float m = 1.0f - pressCount / 5.0f;
                        tint.set(1.0f, m * 0.8f, m, 1.0f);
                    }
                    // From the fifth press on, a flag is saved and a MISC move is pushed. A new
                    // Cooldown with full progress is then shown in place of the real award.
                    if (mEE && pressCount >= 5) {
                        Core.getSaveData().set("quintet_ee_found",
                            "True");
                        Move.push(new Move(ActionType.MISC));
                        Cooldown gaia = new Cooldown(
                            555,
                            "Gaia",
                            "\"The Earth's look had changed, but, glowing in\n" +
                            "the sky, it was as beautiful as ever.\n" +
                            "Buildings replaced the forests, rivers\n" +
                            "became roads, but the villages held\n" +
                            "only smiling faces.\n" +
                            "But the Earth was the only one that looked sad.\"\n" +
                            "-A wise game",
                            5,
                            1
                        );
                        gaia.progress = 1.0f;
                        Event.dispatch(new Event(
                            this,
                            EventType.GUI,
                            "show_award_panel",
                            gaia
                        ));
                    } else {
                        Event.dispatch(new Event(
                            this,
                            EventType.GUI,
                            "show_award_panel",
                            achievement
                        ));
                    }
                } else if (shopData != null) {
                    Event.dispatch(new Event(
                        this,
                        EventType.GUI,
                        "show_shop_panel",
                        shopData
                    ));
                } else {
                    // When removeTemporary returns true, this set is selected again by its name
                    // with a false flag.
                    if (selectWindow.removeTemporary()) {
                        selectWindow.selectLevel(this.getLevelName(), false);
                    }
                    
                    if (!levelData.hasAttribute("special")) {
                        // The panel receives both the set and whether its name is masked, as a
                        // two-element array.
                        Event.dispatch(new Event(
                            this,
                            EventType.GUI,
                            "show_level_set_panel",
                            new Object[] { levelData, masked }
                        ));
                        
                        LevelSet levelSet = (LevelSet) levelData;

                        // Insert a child button for every level in the set.
                        if (!levelSet.locked) {
                            for (int i = 0;
                                i < levelSet.getLevelCount();
                                ++i
                            ) {
                                Level level = levelSet.getLevel(i);
                                // The parent reference tells setLevelData to take the child
                                // branch. Children go right after this row: with "index" 4 and
                                // three levels, they land at 5, 6 and 7.
                                level.put("parent_set_button", this);      
                                selectWindow.insertLevel(
                                    (Integer)get("index") + i + 1, 
                                    level
                                );
                            }
                        }

                        // The "Add level" row goes after the last child, e.g. at 8 in the example
                        // above. Its order of 9999 gives it a sort value of parent + 0.00001 +
                        // 0.09999, which keeps it last among the children.
                        if (GameState.instructionsShown) {
                            Level newLevelButton = new Level("Add level");
                            newLevelButton.setOrder(9999.0f);
                            newLevelButton.put("special", "new_level_btn");
                            newLevelButton.put("parent_set_button", this);
                            selectWindow.insertLevel(
                                (Integer)get("index") + 
                                levelSet.getLevelCount() + 
                                1, 
                                newLevelButton
                            );
                        }
                    }
                }
            }

            // Special rows also ask for a new set or level by the value of "special"; this runs
            // after the branches above, for child rows and top-level rows alike.
            if (levelData.hasAttribute("special")) {
                if (((String)levelData.get("special")).equals("new_level_set_btn")) {
                    Event.dispatch(new Event(
                        this,
                        EventType.GUI,
                        "make_new_level_set"
                    ));
                } else if (((String)levelData.get("special")).equals("new_level_btn")) {
                    Event.dispatch(new Event(
                        this,
                        EventType.GUI,
                        "make_new_level"
                    ));
                }
            }

            // The window refreshes after the rows have been inserted and recolored.
            selectWindow.refresh();
            
            event.setQueued();
        }
        
        // Stopped events do not reach StateButton's handling.
        if (!event.isStopped()) {
            super.onEvent(event);
        }
    }
    
    public static LevelButton parse (String dt) {
        DataReader reader = new DataReader(dt);
        
        // A wrong type header posts an error event, but parsing still goes on into a new button.
        if (!reader.getType().equals("<LevelButton>")) {
            ErrorReport report = ErrorReport.fromKey("data_cast_fail");
            report.addDetail(reader.getType()+" =/= <LevelButton>");
            Event.post(null, EventType.ERROR, "data_cast_fail", report);
        }
        
        LevelButton ret = new LevelButton("levbut");
        
        // Only the "base" and "deserialize_action" keys are acted on; any other key read here is
        // skipped.
        while (reader.hasNext()) {
            String t = reader.next();
            if (t.equals("base")) {
                StateButton.loadInto(reader.next(), ret);
            } else if (t.equals("deserialize_action")) {
                // The action is read and added; "<LevelButton>" is named in any data error.
                ret.deserializeAction("<LevelButton>", reader.next());
            }
        }
        
        return ret;
    }
    
    /**
     * Reads the same format as parse and returns the button it builds.
     */
    private static LevelButton deserializeInto (String dt, LevelButton ret) {
        DataReader reader = new DataReader(dt);
        
        if (!reader.getType().equals("<LevelButton>")) {
            ErrorReport report = ErrorReport.fromKey("data_cast_fail");
            report.addDetail(reader.getType()+" =/= <LevelButton>");
            Event.post(null, EventType.ERROR, "data_cast_fail", report);
        }
        
        ret = new LevelButton("levbut");
        
        while (reader.hasNext()) {
            String t = reader.next();
            if (t.equals("base")) {
                StateButton.loadInto(reader.next(), ret);
            } else if (t.equals("deserialize_action")) {
                ret.deserializeAction("<LevelButton>", reader.next());
            }
        }
        
        return ret;
    }
    
    @Override
    public Copyable copy() {
        // The copy starts as a new button with the same name, which then goes through copyInto.
        return copyInto(new LevelButton(name));
    }
    
    @Override
    public Copyable copyInto(Copyable other) {
        // With no target, a fresh button with a copied name is built.
        if (other == null) {
            other = new LevelButton(new String(name));
        }
        
        LevelButton copy = (LevelButton) other;
        
        // Only StateButton's copyInto runs here; the fields declared in this class keep the values
        // the target's constructor gave them.
        super.copyInto(copy);
        
        return copy;
    }

    /**
     * The ordering keys are the difficulty ordinal, then getSortValue. In CUSTOM mode, top-level
     * non-special rows of equal difficulty are instead ordered by case-insensitive name, so
     * "alpha" comes before "Beta". A null argument gives 0.
     */
    @Override
    public int compare(Object o, Object o1) {
        LevelButton first = (LevelButton) o;
        LevelButton second = (LevelButton) o1;
        int ret = 0;
        
        if (GameState.mode != GameMode.CUSTOM) {
            LevelButton a = first, b = second;
            
            // First compare the level's difficulty.
            // Return early, since this is the most important factor.
            if (a == null || b == null)
                return ret;

            if (a.getDifficulty().ordinal() <
                b.getDifficulty().ordinal()
            ) {
                ret = -1;
                return ret;
            } else if (a.getDifficulty().ordinal() >
                b.getDifficulty().ordinal()
            ) {
                ret = 1;
                return ret;
            }

            // If difficulties are equal, just compare the level's
            // scripted sort order.
            if (a.getDifficulty() == b.getDifficulty()) {
                if (a.getSortValue() < b.getSortValue()) {
                    ret = -1;
                } else if (a.getSortValue() == b.getSortValue()) {
                    ret = 0;
                } else {
                    ret = 1;
                }
            } else {
                ret = 1;
            }
        } else {
            LevelButton a = first, b = second;
            
            // First compare the level's difficulty.
            // Return early, since this is the most important factor.
            if (a == null || b == null)
                return ret;

            if (a.getDifficulty().ordinal() <
                b.getDifficulty().ordinal()
            ) {
                ret = -1;
                return ret;
            } else if (a.getDifficulty().ordinal() >
                b.getDifficulty().ordinal()
            ) {
                ret = 1;
                return ret;
            }

            // If difficulties are equal, just compare the level's
            // scripted sort order.
            if (a.getDifficulty() == b.getDifficulty()) {
                // In custom mode, top-level entries are sorted by name.
                if (a.parentButton == null && b.parentButton == null && 
                    a.levelData != null && b.levelData != null &&
                    !a.levelData.hasAttribute("special") &&
                    !b.levelData.hasAttribute("special")
                ) {
                    if (a.levelData == null) {
                        return -1;
                    } else if (b.levelData == null) {
                        return 1;
                    } else {
                        return String.CASE_INSENSITIVE_ORDER.compare(
                            a.levelData.name, b.levelData.name
                        );
                    }
                } else {
                    if (a.getSortValue() < b.getSortValue()) {
                        ret = -1;
                    } else if (a.getSortValue() == b.getSortValue()) {
                        ret = 0;
                    } else {
                        ret = 1;
                    }
                }
            } else {
                ret = 1;
            }
        }
        
        return ret;
    }

    /**
     * Builds a button from serialized data by way of parse.
     */
    private static StateButton createFrom(String args) {
        return LevelButton.parse(args);
    }    
}
