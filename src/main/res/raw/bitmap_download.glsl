// Copies a side-by-side frame (upright in GL terms). The left eye is shifted by the disparity map
// times uDisparityGain: grey 128 is none, one level is 1/255 of an eye's width.
precision mediump float;
varying vec2 vTexCoord;
uniform sampler2D uTexture;
uniform sampler2D uDisparity;
uniform float uDisparityGain;

void main() {
    vec2 uv = vTexCoord;
    if (uv.x < 0.5) {
        // The map is a bitmap, row 0 at the top, while v = 0 is the bottom of this frame.
        float d = (texture2D(uDisparity, vec2(uv.x * 2.0, 1.0 - uv.y)).r * 255.0 - 128.0) / 255.0;
        uv.x = clamp(uv.x - 0.5 * d * uDisparityGain, 0.0, 0.5);
    }
    gl_FragColor = texture2D(uTexture, uv);
}
