// A grid point of MonoVideoForwardMappingRenderer, (0, 0) the top left of the frame. It moves
// sideways by viewShift * uGain * (d - uConvergence), d its depth (1 nearest); nearer points win
// the depth test. Mirroring flips the source.
attribute vec2 aPosition;
uniform sampler2D disparityTex;
uniform float uGain;
uniform float uConvergence;
uniform float viewShift;
uniform float mirrorHorizontal;
uniform float mirrorVertical;
varying vec2 vTexCoord;

void main() {
    vTexCoord = mix(aPosition, 1.0 - aPosition, vec2(mirrorHorizontal, mirrorVertical));
    float depth = texture2D(disparityTex, vTexCoord).r;
    float x = aPosition.x + viewShift * uGain * (depth - uConvergence);
    gl_Position = vec4(x * 2.0 - 1.0, 1.0 - aPosition.y * 2.0, 0.5 - depth, 1.0);
}
