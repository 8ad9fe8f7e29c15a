// ACT: cancels the light that each pixel leaks into its neighbours. It works in linear light
// (uGamma) and subtracts the neighbours 1 to 4 pixels away, weighted by uSharpeningX (left and
// right) and uSharpeningY (above and below), from the pixel weighted by uSharpeningCenter. The sum
// is divided by the sum of the weights, so flat areas keep their level.
precision highp float;

uniform sampler2D uViewMxn;
uniform vec2 uDisplayResolution;
uniform vec4 uSharpeningX;
uniform vec4 uSharpeningY;
uniform float uSharpeningCenter;
uniform float uGamma;

varying vec2 vTexCoord;

vec3 linearAt(vec2 offset) {
    return pow(texture2D(uViewMxn, vTexCoord + offset / uDisplayResolution).rgb, vec3(uGamma));
}

void main() {
    vec3 sum = uSharpeningCenter * linearAt(vec2(0.0));
    float weight = uSharpeningCenter;
    for (int i = 0; i < 4; i++) {
        vec2 d = vec2(float(i + 1), 0.0);
        sum -= uSharpeningX[i] * (linearAt(d) + linearAt(-d));
        sum -= uSharpeningY[i] * (linearAt(d.yx) + linearAt(-d.yx));
        weight -= 2.0 * (uSharpeningX[i] + uSharpeningY[i]);
    }
    gl_FragColor = vec4(pow(clamp(sum / weight, 0.0, 1.0), vec3(1.0 / uGamma)), 1.0);
}
