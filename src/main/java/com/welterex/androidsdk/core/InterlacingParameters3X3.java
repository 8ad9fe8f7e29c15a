/*
 * Holds the mutable display and interlacing parameters for the 3x3 layout, with defaults for the
 * panel size, subpixel geometry, black and white levels and viewer position. The setters keep the
 * derived values du, dv, sFactor and the theta cosine and sine in step with their inputs. Call
 * order matters: set_s uses the current p_over_du_value and _width, and set_p_over_du recomputes
 * sFactor from sRead.
 */
package com.welterex.androidsdk.core;

public class InterlacingParameters3X3 {

    public float _width = 2560, _height = 1600;
    public float _viewsX = 9, _viewsY = 1;

    public float _offsetX = 0;
    public boolean colorInversion = false;
    public int colorSlant = 0;
    public float p_over_du_value = 3;
    public float p_over_dv_value = 1;

    public int numTileX = 3; // Number of views in horizontal direction
    public int numTileY = 3; // Number of views in vertical direction

    // Tiles (position of view elements)
    public float[] tileX = {0.0f, 1.0f / 3.0f, 2.0f / 3.0f, 0.0f, 1.0f / 3.0f, 2.0f / 3.0f,  0.0f, 1.0f / 3.0f, 2.0f / 3.0f,
            0.0f, 0.0f, 0.0f, 0.0f,  0.0f, 0.0f,  0.0f  };

    public float[] tileY = {0.0f, 0.0f, 0.0f, 1.0f / 3.0f, 1.0f / 3.0f, 1.0f / 3.0f, 2.0f / 3.0f, 2.0f / 3.0f, 2.0f / 3.0f,
            0.0f, 0.0f, 0.0f, 0.0f,  0.0f, 0.0f, 0.0f,  0.0f};

// Black and white levels
    public float black_point = 0.0f;    // black is totally black
    public float white_point = 1.0f;    // white is full brightness

    public float peelOffset = 0.0f;

    public boolean perPixelCorrection = true;
    public float n = 1.59f;
    public float d_over_n = 0.485f;
    // Position of the viewer's face
    public float faceX = 0;
    public float faceY = 0;
    public float faceZ = 499;
    // Display Specific settings
    public float pixelPitch = 0.10389f;

    public float du = 0.03463f;        /* subpixel width */
    public float dv = 0.10389f;        /* subpixel height */

    /**
     * Default used until set_s or set_p_over_du recomputes it.
     */
    public float sFactor = 0.00097005203f;
    public float sRead;

    public float cos_theta = (float) Math.cos(0);
    public float sin_theta = (float) Math.sin(0);

    public int No = 4;

    public InterlacingParameters3X3() { }

    public float p_over_du() { return p_over_du_value; }
    public float p_over_dv() { return p_over_dv_value; }
    public float pixelPitch() { return pixelPitch; }
    public float s()
    {
        return sFactor;
    }

    public void set_CenterView(int centerView) {
        No = centerView;
    }

    /**
     * With the defaults, pitch 0.10389 over p_over_du 3 gives du 0.03463 and over p_over_dv 1
     * gives dv 0.10389, matching the initial fields.
     */
    public void set_PixelPitch(float pitch)
    {
        pixelPitch = pitch;
        du = pitch / p_over_du_value;
        dv = pitch / p_over_dv_value;
    }
    public void set_p_over_du(float p_over_du)
    {
        p_over_du_value = p_over_du;
        du = pixelPitch / p_over_du;
        // sRead is 0 until set_s is called, so calling this first sets sFactor to 0.
        sFactor = sRead / (_width * p_over_du);
    }

    public void set_p_over_dv(float p_over_dv)
    {
        p_over_dv_value = p_over_dv;
        dv = pixelPitch / p_over_dv;
    }
    public void set_s(float s)
    {
        sRead = s;
        sFactor = sRead / (_width * p_over_du_value);
    }
    public void set_theta(float theta)
    {
        // The angle is theta divided by p_over_du_value times _height; with the defaults that
        // divisor is 3 * 1600 = 4800, so theta 4800 gives 1 radian.
        cos_theta = (float) Math.cos(theta / (p_over_du_value * _height));
        sin_theta = (float) Math.sin(theta / (p_over_du_value * _height));
    }
}
