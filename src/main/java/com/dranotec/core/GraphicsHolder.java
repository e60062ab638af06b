/*
 * Keeps an ordered list of sprites of which at most one is current; getWidth, getHeight, update
 * and draw all delegate to that current sprite and return 0 or do nothing when there is none.
 * Whenever the current sprite changes, syncAliases copies it into five public alias fields, and
 * several paths also send a refresh_bounding_box event to each auto-refreshing BoundingEntity
 * among the stage's children. save and load round-trip the list and the current sprite's name
 * through DataWriter and DataReader, and copyInto builds copies detached from any stage.
 */
package com.dranotec.core;

import java.util.ArrayList;
import java.util.List;

public final class GraphicsHolder extends Copyable {
  private List<Sprite> sprites = new ArrayList<>();
  public Entity stage = null;
  /**
   * Any code that assigns this must call syncAliases afterwards, or current, animation, state,
   * image and region keep pointing at the old sprite.
   */
  public Sprite currentSprite = null;
  /**
   * Pushed onto every sprite as it is added or copied.
   */
  private boolean flipped = false;
  
  private static void init() {
  }
  
  /**
   * stage_ must be non-null because its children are walked; each sprite gets the new stage, then
   * auto-refreshing bounding entities are told to recompute.
   */
  public final void attachToStage(Entity stage_) {
    stage = stage_;
    for (Sprite current : sprites) {
      current.stage = stage;
    }
    for (Entity2 current : (ArrayList<Entity2>) stage.children) {
      if (current instanceof BoundingEntity) {
        BoundingEntity be = (BoundingEntity) current;
        if (be.autoRefresh) {
          be.handleEvent(new Event(be, EventType.GAME, "refresh_bounding_box"));
        }
      }
    }
  }
  
  public final void addDefaultSprite(Assets assets) {
    Sprite s = Sprite.create("default", assets);
    // The check runs before the add, so only the holder's first sprite skips this renaming; any
    // later unnamed sprite takes assets.getName().
    if (sprites.size() > 0) {
      s.name = assets.getName();
    }
    s.flipped = flipped;
    s.stage = stage;
    sprites.add(s);
    // Only the first sprite added becomes current automatically; later additions leave the shown
    // sprite alone until showSprite picks one.
    if (sprites.size() == 1) {
      currentSprite = s;
      syncAliases();
      if (stage != null) {
        stage.dirty = false;
      }
    }
  }
  
  public final void addSprite(String name, Assets assets) {
    Sprite s = Sprite.create(name, assets);
    s.flipped = flipped;
    s.stage = stage;
    sprites.add(s);
    if (sprites.size() == 1) {
      currentSprite = s;
      syncAliases();
      if (stage != null) {
        stage.dirty = false;
        for (Entity2 current : (ArrayList<Entity2>) stage.children) {
          if (current instanceof BoundingEntity) {
            BoundingEntity be = (BoundingEntity) current;
            if (be.autoRefresh) {
              be.handleEvent(new Event(be, EventType.GAME, "refresh_bounding_box"));
            }
          }
        }
      }
    }
  }
  
  private void removeSprite(String name) {
    Sprite found = null;
    for (Sprite current : sprites) {
      // The first sprite with a matching name is removed; if it was current and others remain, the
      // sprite now at index 0 becomes current.
      if (current.name.equals(name)) {
        found = current;
        break;
      }
    }
    if (found != null) {
      sprites.remove(found);
      if (currentSprite == found) {
        if (sprites.size() > 0) {
          if (stage != null) {
            stage.dirty = false;
          }
          currentSprite = sprites.get(0);
          syncAliases();
        }
      }
    }
  }
  
  public final void clear() {
    sprites.clear();
    currentSprite = null;
    syncAliases();
    if (stage != null) {
      stage.dirty = false;
    }
  }
  
  public final void showSprite(String name) {
    if (stage != null) {
      stage.dirty = false;
    }
    // Passing null hides everything: no sprite is current, and bounding boxes are refreshed.
    if (name == null) {
      currentSprite = null;
      syncAliases();
      if (stage != null) {
        for (Entity2 current : (ArrayList<Entity2>) stage.children) {
          if (current instanceof BoundingEntity) {
            BoundingEntity be = (BoundingEntity) current;
            if (be.autoRefresh) {
              be.handleEvent(new Event(be, EventType.GAME, "refresh_bounding_box"));
            }
          }
        }
        return;
      }
    } else {
      int size = sprites.size();
      for (int i = 0; i < size; i++) {
        Sprite current = sprites.get(i);
        if (current.name.equals(name)) {
          currentSprite = current;
          syncAliases();
          if (stage != null) {
            for (Entity2 current2 : (ArrayList<Entity2>) stage.children) {
              if (current2 instanceof BoundingEntity) {
                BoundingEntity be = (BoundingEntity) current2;
                if (be.autoRefresh) {
                  be.handleEvent(new Event(be, EventType.GAME, "refresh_bounding_box"));
                }
              }
            }
          }
          return;
        }
      }
      // No sprite matched, so the current sprite is left unchanged and the available names are
      // printed to standard error.
      System.err.println("Can't show sprite: " + name);
      for (Sprite current : sprites) {
        System.err.println(current.name);
      }
    }
  }
  
  public final int getWidth() {
    if (currentSprite != null) {
      return currentSprite.getWidth();
    }
    return 0;
  }
  
  public final int getHeight() {
    if (currentSprite != null) {
      return currentSprite.getHeight();
    }
    return 0;
  }
  
  public final void update(float timeRatio) {
    if (currentSprite != null) {
      currentSprite.update(timeRatio);
    }
  }
  
  public final void draw(Camera2 cam2, float[] CTM, float scale) {
    if (currentSprite != null) {
      currentSprite.draw(cam2, CTM, scale);
    }
  }
  
  public final void save(DataWriter d) {
    d.writeHeader("GraphicsHolder");
    // Sprites are written in list order with the current sprite's name after them, which load
    // relies on because current_sprite is resolved by name against sprites already read.
    for (Sprite current : sprites) {
      d.beginElement("sprite");
      current.save(d);
    }
    if (currentSprite != null) {
      d.writeField("current_sprite", currentSprite.name);
    }
    d.endElement();
  }
  
  public static GraphicsHolder load(String data) {
    DataReader d = new DataReader(data);
    // Read header: GraphicsHolder
    if (!d.readHeader().equals("<GraphicsHolder>")) {
      ErrorReport e = ErrorReport.fromKey("data_cast_fail");
      e.addDetail(d.readHeader() + " =/= <GraphicsHolder>");
      Event.post(null, EventType.ERROR, "data_cast_fail", e);
    }
    
    GraphicsHolder gh = new GraphicsHolder();
    while (d.hasNext()) {
      String key = d.next();
      if (key.equals("sprite")) {
        // Read sprite.
        gh.sprites.add(Sprite.deserialize(d.next()));
      } else if (key.equals("current_sprite")) {
        // Update current sprite.
        gh.showSprite(d.next());
      }
    }
    // A missing or unmatched current_sprite falls back to the first sprite; for example, data with
    // sprites idle and walk but no current_sprite loads with idle shown.
    if (gh.currentSprite == null && gh.sprites.size() > 0) {
      // No current sprite was given, so default to the first sprite.
      gh.currentSprite = gh.sprites.get(0);
      gh.syncAliases();
      if (gh.stage != null) {
        for (Entity2 current : (ArrayList<Entity2>) gh.stage.children) {
          if (current instanceof BoundingEntity) {
            BoundingEntity be = (BoundingEntity) current;
            if (be.autoRefresh) {
              be.handleEvent(new Event(be, EventType.GAME, "refresh_bounding_box"));
            }
          }
        }
      }
    }
    return gh;
  }
  
  /** The current sprite under the names callers read it by; null when none is shown. */
  public Sprite current = null;
  public Sprite animation = null;
  public Sprite state = null;
  public Sprite image = null;
  public Sprite region = null;

  /**
   * Keeps every alias field equal to currentSprite, including null.
   */
  private void syncAliases() {
    current = currentSprite;
    animation = currentSprite;
    state = currentSprite;
    image = currentSprite;
    region = currentSprite;
  }

  // Other names callers use for adding an unnamed sprite, adding a named one and showing one.
  public final void setTexture(Assets assets) {
    addDefaultSprite(assets);
  }

  public final void setImage(Assets assets) {
    addDefaultSprite(assets);
  }

  public final void setAsset(Assets assets) {
    addDefaultSprite(assets);
  }

  public final void setAnimation(Assets assets) {
    addDefaultSprite(assets);
  }

  public final void setImage(String name, Assets assets) {
    addSprite(name, assets);
  }

  public final void setImage(String name) {
    showSprite(name);
  }

  // Further spellings with ten or more call sites: set/use/add/addFrame(assets) add an unnamed
  // sprite, add/addFrame(name, assets) a named one.
  public final void set(Assets assets) {
    addDefaultSprite(assets);
  }

  public final void use(Assets assets) {
    addDefaultSprite(assets);
  }

  public final void add(Assets assets) {
    addDefaultSprite(assets);
  }

  public final void addFrame(Assets assets) {
    addDefaultSprite(assets);
  }

  public final void add(String name, Assets assets) {
    addSprite(name, assets);
  }

  public final void addFrame(String name, Assets assets) {
    addSprite(name, assets);
  }

  @Override
  public final Copyable copy() {
    return copyInto(null);
  }
  
  @Override
  public final Copyable copyInto(Copyable dst) {
    // A supplied dst is emptied and reused; it must be a GraphicsHolder or the cast throws
    // ClassCastException.
    if (dst == null) dst = new GraphicsHolder();
    GraphicsHolder gh = (GraphicsHolder) dst;
    gh.sprites.clear();
    gh.currentSprite = null;
    gh.syncAliases();
    gh.stage = null;
    gh.flipped = flipped;
    for (Sprite current : sprites) {
      Sprite copy = (Sprite) current.copy();
      // Copies start with no stage, so the copy's sprites know no stage until attachToStage is
      // called on it.
      copy.stage = null;
      copy.flipped = flipped;
      gh.sprites.add(copy);
    }
    // The current sprite is matched by identity and then by position, so if the source shows its
    // third sprite the copy shows its own third sprite; with no current sprite, the copy has none.
    for (int i = 0; i < this.sprites.size(); i++) {
      Sprite current = this.sprites.get(i);
      if (current == this.currentSprite) {
        gh.currentSprite = gh.sprites.get(i);
        gh.syncAliases();
        break;
      }
    }
    return gh;
  }
}
