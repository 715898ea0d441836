#version 150

// The colour channels carry a payload: red the phase, green mode * 32 + gray, blue the hue, alpha the alpha.
in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    vec3 rgb = clamp(abs(mod(vertexColor.b * 6.0 + vec3(0.0, 4.0, 2.0), 6.0) - 3.0) - 1.0, 0.0, 1.0);
    fragColor = vec4(rgb, vertexColor.a);
}
