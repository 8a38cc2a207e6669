package com.lanveria.enginelnbenxiqp.main;

import com.lanveria.engine.made.AppActivity;

/**
 * The game's activity on top of the engine's: Game extends it, and the rest of the app reaches
 * the current activity, the Lua thread and call_lua through it.
 */
public class GameActivity extends AppActivity {
}
