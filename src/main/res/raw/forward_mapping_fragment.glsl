precision mediump float;
varying vec2 vTexCoord;
uniform sampler2D cameraTex;

void main() {
    gl_FragColor = texture2D(cameraTex, vTexCoord);
}
