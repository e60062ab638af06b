package com.dranotec.core;

import com.badlogic.gdx.InputAdapter;

/** STUB */
public final class InputHandler extends InputAdapter {
}
