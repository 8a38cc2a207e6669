package com.lanveria.enginelnbenxiqp.main;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Not a test (surefire does not pick it up): a console that starts Game as Android does and plays the Lua calls
 * written in a file, one a line (the call's name, a tab or space, its argument; # starts a comment), printing each
 * call and what comes back to Lua ("[lua] ..."). Run: mvn -q -B test -Dtest=LuaConsole -Dlua.calls=FILE
 */
public class LuaConsole extends GameTestCase {

	@Test
	public void play() throws Exception {
		String file = System.getProperty("lua.calls", "src/test/resources/lua-calls.txt");
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			// "#" marks a comment only at the very start of the line.
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			// Splits at the first tab or space only, so the argument may itself hold spaces.
			// "ShowToast {"msg":"a b"}" gives the name ShowToast and the rest as argument.
			String[] call = line.trim().split("[\t ]", 2);
			System.out.println("lua> " + line.trim());
			luaCall(call[0], call.length > 1 ? call[1].trim() : "");
		}
	}
}
