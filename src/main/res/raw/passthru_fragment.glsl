// Draws the frame at the coordinates the vertex shader gives: unchanged under vertex, moved by
// depth under forward_mapping_vertex.
precision mediump float;
varying vec2 vTexCoord;
uniform sampler2D cameraTex;

void main() {
    gl_FragColor = texture2D(cameraTex, vTexCoord);
}
