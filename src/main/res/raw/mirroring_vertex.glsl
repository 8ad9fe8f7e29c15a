// Full-screen quad with its own texture coordinates (v = 0 at the top); the fragment shader tiles
// and mirrors them.
attribute vec3 aPosition;
attribute vec2 aTextureCoord;
varying vec2 vTexCoord;

void main() {
    gl_Position = vec4(aPosition, 1.0);
    vTexCoord = aTextureCoord;
}
