/*
 * Starts the engine as a libGDX application and forwards its lifecycle. create sets up storage,
 * logging and game identity, registers the title scene and starts the engine. render runs one
 * update then one draw each frame; resume and dispose go straight to Core.
 */
package com.dranotec.star_reaction;

import com.badlogic.gdx.ApplicationListener;
import com.dranotec.core.Core;
import com.dranotec.core.Display;
import com.dranotec.core.Log;
import com.dranotec.core.Scene;
import com.dranotec.core.Storage;

public final class StarReactionListener implements ApplicationListener {
   private static boolean initialized = false;

   @Override
   public final void create() {
      // Static flag, so any later create call in the same process skips the whole setup.
      if (initialized) {
         return;
      }
      initialized = true;

      // Storage is replaced before Core.init runs, and the free version turns off update checks.
      Storage.instance = new SaveMigration();
      if (SaveMigration.isFreeVersion) {
         Core.checkUpdates = false;
      }
      Log.tag = "star_reaction";
      Core.gameId = "star_reaction";
      Core.updateDeferred = true;
      Core.init();
      Display.setTitle("Star Reaction");
      Scene s = new TitleScene();
      s.pendingStart = true;
      Core.addScene(s);
      Core.setSceneByName("SceneTitle");
      Core.engineStart();
   }

   @Override
   public final void resize(int width, int height) {}

   @Override
   public final void render() {
      Core.update();
      Core.draw();
   }

   @Override
   public final void pause() {}

   @Override
   public final void resume() {
      Core.resume();
   }

   @Override
   public final void dispose() {
      Core.engineShutdown();
   }
}
