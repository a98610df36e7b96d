/*
 * Compiles both sources, attaches them to a new program and links it, throwing
 * IllegalStateException with the driver's log and the subclass name when any step fails. After
 * that, attribute and uniform give locations in the program, and use makes it current; all of it
 * needs a current GL context.
 */
package org.nortavo.livewallpapertulips.common;

import android.opengl.GLES20;

/**
 * A GLSL ES 1.00 program, compiled and linked when constructed, on the GL thread. Subclasses look
 * up their attribute and uniform locations in field initializers, which run after the link.
 */
public abstract class BaseShader {

	protected final int mProgram;

	protected BaseShader(String pVertexSource, String pFragmentSource) {
		mProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(mProgram, compile(GLES20.GL_VERTEX_SHADER, pVertexSource));
		GLES20.glAttachShader(mProgram, compile(GLES20.GL_FRAGMENT_SHADER, pFragmentSource));
		GLES20.glLinkProgram(mProgram);
		int[] status = new int[1];
		GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, status, 0);
		// A failed link deletes the program before throwing.
		if (status[0] != GLES20.GL_TRUE) {
			String log = GLES20.glGetProgramInfoLog(mProgram);
			GLES20.glDeleteProgram(mProgram);
			throw new IllegalStateException(getClass().getSimpleName() + " failed to link: " + log);
		}
	}

	private int compile(int pType, String pSource) {
		int shader = GLES20.glCreateShader(pType);
		GLES20.glShaderSource(shader, pSource);
		GLES20.glCompileShader(shader);
		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] != GLES20.GL_TRUE) {
			String log = GLES20.glGetShaderInfoLog(shader);
			// A shader that fails is deleted; a shader that compiles stays attached to the
			// program.
			GLES20.glDeleteShader(shader);
			throw new IllegalStateException(getClass().getSimpleName() + " failed to compile its "
					+ (pType == GLES20.GL_VERTEX_SHADER ? "vertex" : "fragment") + " shader: " + log);
		}
		return shader;
	}

	protected int attribute(String pName) {
		// Returns -1 for a name that is not an active attribute of the linked program.
		return GLES20.glGetAttribLocation(mProgram, pName);
	}

	protected int uniform(String pName) {
		// Returns -1 for a name the linked program does not use; GL ignores glUniform calls given
		// that location.
		return GLES20.glGetUniformLocation(mProgram, pName);
	}

	public void use() {
		// Uniform uploads go to the program in use, so call this before setting them.
		GLES20.glUseProgram(mProgram);
	}
}
