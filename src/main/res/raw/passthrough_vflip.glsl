// Copies a 2D texture; with uFlipY 1 the image is flipped vertically.
precision mediump float;
varying vec2 vTexCoord;
uniform sampler2D uTexture;
uniform float uFlipY;

void main() {
    gl_FragColor = texture2D(uTexture, vec2(vTexCoord.x, mix(1.0 - vTexCoord.y, vTexCoord.y, uFlipY)));
}
