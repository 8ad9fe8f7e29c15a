// Full-screen quad of FullScreenRenderer. v runs from the top of the target down, so a texture
// uploaded from a bitmap (row 0 at v = 0) is drawn upright.
attribute vec2 aPosition;
varying vec2 vTexCoord;

void main() {
    gl_Position = vec4(aPosition, 0.0, 1.0);
    vTexCoord = vec2(aPosition.x * 0.5 + 0.5, 0.5 - aPosition.y * 0.5);
}
