/*
 * Draws the title logo with a GLSL shader that rotates its hue over time, or as a plain sprite
 * when the shader cannot be used. init joins the source lines and compiles them, and marks failure
 * on a compile error, on any error or warning text in the log, or on an exception. onTick
 * accumulates seconds, and render feeds them to the shader as a hue offset. The failure flag is
 * static, so once it is set, every later LogoScreen draws plainly.
 */
package com.dranotec.star_reaction;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.dranotec.core.Assets;
import com.dranotec.core.CameraGroup;
import com.dranotec.core.Core;
import com.dranotec.core.Entity;
import com.dranotec.core.Log;
import com.dranotec.core.LogLevel;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class LogoScreen extends Entity {
	/**
	 * Shared by all instances; it is set but never cleared in this class.
	 */
	private static boolean shaderFailed = false;

	private ShaderProgram shader;

	/**
	 * Passes the vertex colour and texture coordinate through and projects the position with
	 * u_projTrans, using the attribute and uniform names that libGDX's SpriteBatch supplies.
	 */
	private String[] vertexShaderLines = new String[] {
			"attribute vec4 a_color;",
			"attribute vec3 a_position;",
			"attribute vec2 a_texCoord0;",
			"uniform mat4 u_projTrans;",
			"varying vec4 v_color;",
			"varying vec2 v_texCoord0;",
			"void main() {",
			"\tv_color = a_color;",
			"\tv_texCoord0 = a_texCoord0;",
			"\tgl_Position = u_projTrans * vec4(a_position, 1.0);",
			"}"};
	/**
	 * Converts each texel to HSL (index 0 hue, 1 saturation, 2 lightness, each 0 to 1), adds
	 * offset to the hue, wraps it back into 0 to 1 and converts back to RGB, keeping alpha. Grey
	 * texels, where max equals min, get hue and saturation 0 and so come out unchanged.
	 */
	private String[] fragmentShaderLines = new String[] {
			"vec4 RGBAToHSLA(vec4 my_in) {",
			"\tfloat maximum = max(my_in.r, my_in.g);",
			"\tmaximum = max(maximum, my_in.b);",
			"\tfloat minimum = min(my_in.r, my_in.g);",
			"\tminimum = min(minimum, my_in.b);",
			"\tvec4 my_out;",
			"\tmy_out[0] = (maximum + minimum) / 2.0;",
			"\tmy_out[1] = my_out[0];",
			"\tmy_out[2] = my_out[0];",
			"\tmy_out[3] = my_in.a;",
			"\tif(maximum == minimum) {",
			"\t\tmy_out[0] = my_out[1] = 0.0;",
			"\t} else {",
			"\t\tfloat d = maximum - minimum;",
			"\t\tmy_out[1] = my_out[2] > 0.5 ? d / (2.0 - maximum - minimum) : d / (maximum + minimum);",
			"\t\tif(maximum == my_in.r) my_out[0] = (my_in.g - my_in.b) / d + (my_in.g < my_in.b ? 6.0 : 0.0);",
			"\t\tif(maximum == my_in.g) my_out[0] = (my_in.b - my_in.r) / d + 2.0;",
			"\t\tif(maximum == my_in.b) my_out[0] = (my_in.r - my_in.g) / d + 4.0;",
			"\t\tmy_out[0] /= 6.0;",
			"\t}",
			"\treturn my_out;",
			"}",
			"float hueToRGB(float p, float q, float t) {",
			"\tif(t < 0.0) t += 1.0;",
			"\tif(t > 1.0) t -= 1.0;",
			"\tif(t < 1.0 / 6.0) return p + (q - p) * 6.0 * t;",
			"\tif(t < .5) return q;",
			"\tif(t < 2.0 / 3.0) return p + (q - p) * (2.0 / 3.0 - t) * 6.0;",
			"\treturn p;",
			"}",
			"vec4 HSLAToRGBA(vec4 my_in) {",
			"\tvec4 my_out;",
			"\tmy_out.a = my_in.a;",
			"\tif(my_in[1] == 0.0) {",
			"\t\tmy_out.r = my_out.g = my_out.b = my_in[2];",
			"\t} else {",
			"\t\tfloat q = my_in[2] < 0.5 ? my_in[2] * (1.0 + my_in[1]) : my_in[2] + my_in[1] - my_in[2] * my_in[1];",
			"\t\tfloat p = 2.0 * my_in[2] - q;",
			"\t\tmy_out.r = hueToRGB(p, q, my_in[0] + 1.0 / 3.0);",
			"\t\tmy_out.g = hueToRGB(p, q, my_in[0]);",
			"\t\tmy_out.b = hueToRGB(p, q, my_in[0] - 1.0 / 3.0);",
			"\t}",
			"\treturn my_out;",
			"}",
			"varying vec4 v_color;",
			"varying vec2 v_texCoord0;",
			"uniform sampler2D tex;",
			"uniform float offset;",
			"void main() {",
			"\tvec4 color = texture2D(tex, v_texCoord0);",
			"\tvec4 hsla_color = RGBAToHSLA(color);",
			"\thsla_color[0] += offset;",
			"\twhile(hsla_color[0] > 1.0) hsla_color[0] -= 1.0;",
			"\twhile(hsla_color[0] < 0.0) hsla_color[0] += 1.0;",
			"\tcolor = HSLAToRGBA(hsla_color);",
			"\tgl_FragColor = color;",
			"}"};

	public LogoScreen(String name) {
		super(name);
		if (SaveMigration.normalTiming) {
			sprite.setAsset(Assets.load("gfx/ui/sr_logo_desktop"));
		} else {
			sprite.setAsset(Assets.load("gfx/ui/sr_logo"));
		}
	}

	@Override
	public final void init() {
		// init can be called more than once; this guard keeps the shader from being built again.
		if (initialized) {
			return;
		}
		super.init();
		try {
			// With libGDX's pedantic check off, setting a uniform that the compiler removed does
			// not throw; the flag is static and applies to every ShaderProgram.
			ShaderProgram.pedantic = false;
			vertexSource = "";
			// Lines are joined with "\n" so that the GLSL source keeps its line breaks.
			for (int i = 0; i < vertexShaderLines.length; i++) {
				vertexSource += vertexShaderLines[i] + "\n";
			}

			fragmentSource = "";
			for (int i = 0; i < fragmentShaderLines.length; i++) {
				fragmentSource += fragmentShaderLines[i] + "\n";
			}

			shader = new ShaderProgram(vertexSource, fragmentSource);
			String log = shader.getLog();
			Log.log(LogLevel.MAJOR, "Logo shader compiled: " + shader.isCompiled());
			Log.log(LogLevel.MAJOR, "Logo shader log:\r\n" + log);
			if (!shader.isCompiled()) {
				shaderFailed = true;
			}
			// A shader that compiled is still rejected if its log contains "Error", "error",
			// "Warning" or "warning"; the match is case-sensitive, so "ERROR" alone passes.
			if (log.indexOf("Error") != -1 || log.indexOf("error") != -1
					|| log.indexOf("Warning") != -1
					|| log.indexOf("warning") != -1) {
				shaderFailed = true;
			}
		} catch (Exception e) {
			shaderFailed = true;
			Log.log(LogLevel.MAJOR, "Using basic logo. Reason follows.");
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			Log.log(LogLevel.MAJOR, sw.toString());
		}
	}

	private String vertexSource;
	private String fragmentSource;

	/** Seconds since the logo was first updated; it drives the hue shift. */
	private float elapsedTime;

	@Override
	public final void onTick(float dt) {
		elapsedTime += dt;
	}

	@Override
	public final void render(CameraGroup target) {
		// In the fallback, the sprite is drawn with whatever shader the batch already uses.
		if (shaderFailed || shader == null) {
			super.render(target);
		}
		if (!shaderFailed && shader != null) {
			// The batch is ended before the shader is swapped and begun again before the uniform
			// is set, since begin binds the program that receives the uniform.
			Core.endDrawing();
			Core.spriteBatch.setShader(shader);
			Core.beginBatch();
			// The hue advances 0.065 per second, so the logo cycles through all hues about every
			// 15.4 seconds (1 / 0.065).
			shader.setUniformf("offset", elapsedTime * .065F);
			super.render(target);
			// Passing null returns SpriteBatch to its default shader, and then the batch is ended.
			Core.spriteBatch.setShader(null);
			Core.endDrawing();
		}
	}
}
