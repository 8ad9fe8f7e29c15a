// Copies the side-by-side external (video) texture on unit 0, moving the two eyes towards each
// other by uConvergence (in eye widths): the left eye by half of it one way, the right eye the other.
#extension GL_OES_EGL_image_external : require
precision mediump float;
varying vec2 vTexCoord;
uniform samplerExternalOES sTexture;
uniform float uConvergence;

void main() {
    float rightEye = step(0.5, vTexCoord.x);
    float x = vTexCoord.x + mix(0.25, -0.25, rightEye) * uConvergence;
    x = clamp(x, rightEye * 0.5, rightEye * 0.5 + 0.5);
    gl_FragColor = texture2D(sTexture, vec2(x, vTexCoord.y));
}
