// Shared vertex shader of the interlacing programs. It places the quad with uMVP and snaps its
// corners to whole pixels, so that the interlacing pattern lines up with the picture's edges.
attribute vec2 position;
attribute vec2 texCoord;

uniform mat4 uMVP;
uniform vec2 uDisplayResolution;

varying vec2 vTexCoord;

void main() {
    vec4 placed = uMVP * vec4(position, 0.0, 1.0);
    vec2 pixel = floor((placed.xy * 0.5 + 0.5) * uDisplayResolution + 0.5);
    gl_Position = vec4(pixel / uDisplayResolution * 2.0 - 1.0, 0.0, 1.0);
    vTexCoord = texCoord;
}
