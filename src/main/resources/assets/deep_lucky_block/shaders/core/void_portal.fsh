#version 150

// Sky and stars (Sampler0, Sampler1) seen through the surface in screen space.
uniform sampler2D Sampler0;
uniform sampler2D Sampler1;
uniform vec2 ScreenSize;

out vec4 fragColor;

void main() {
    vec2 uv = gl_FragCoord.xy / ScreenSize;
    fragColor = vec4(texture(Sampler0, uv).rgb + texture(Sampler1, uv).rgb, 1.0);
}
