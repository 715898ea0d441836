// Part of the stand-in host: the Mixin runtime's part, which can't run here (nothing weaves the game's classes). The
// host hands it each mixin class that the mod's mixin configs list; each @Inject(at = @At("TAIL")) handler of a mixin
// is called at the end of the target method it names, which the stand-in method asks for by calling tail(...).
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class Mixins {
	private record Handler(Object mixin, Method method) {}

	/** The TAIL handlers by target class and method name. */
	private static final Map<String, List<Handler>> TAIL = new HashMap<>();

	private Mixins() {}

	/** Forgets the mixins of an earlier boot. */
	static void clear() {
		TAIL.clear();
	}

	/**
	 * The mixin's TAIL handlers, on each method of its targets that an @Inject names (a descriptor may follow). @Mixin
	 * is kept in the class file only, so its targets are read from there, as the Mixin runtime reads them.
	 */
	static void add(Class<?> mixin) throws IOException, ReflectiveOperationException {
		ClassNode node = new ClassNode();
		try (InputStream in = mixin.getResourceAsStream(mixin.getSimpleName() + ".class")) {
			new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
		}
		AnnotationNode annotation = node.invisibleAnnotations.stream()
				.filter(a -> a.desc.equals(Type.getDescriptor(Mixin.class))).findFirst().orElseThrow();
		@SuppressWarnings("unchecked")
		List<Type> targets = (List<Type>) annotation.values.get(annotation.values.indexOf("value") + 1);
		Constructor<?> constructor = mixin.getDeclaredConstructor();
		constructor.setAccessible(true);
		Object instance = constructor.newInstance();
		for (Method m : mixin.getDeclaredMethods()) {
			Inject inject = m.getAnnotation(Inject.class);
			if (inject == null || Arrays.stream(inject.at()).noneMatch(at -> at.value().equals("TAIL"))) {
				continue;
			}
			m.setAccessible(true);
			for (Type target : targets) {
				for (String method : inject.method()) {
					TAIL.computeIfAbsent(target.getClassName() + "." + method.split("\\(")[0], k -> new ArrayList<>())
							.add(new Handler(instance, m));
				}
			}
		}
	}

	/** At the end of a stand-in method: its TAIL handlers, with its arguments and a CallbackInfo. */
	public static void tail(Class<?> target, String method, Object... args) {
		for (Handler handler : TAIL.getOrDefault(target.getName() + "." + method, List.of())) {
			Object[] withInfo = Arrays.copyOf(args, args.length + 1);
			withInfo[args.length] = new CallbackInfo(method, false);
			try {
				handler.method.invoke(handler.mixin, withInfo);
			} catch (InvocationTargetException e) {
				throw e.getCause() instanceof RuntimeException re ? re : new IllegalStateException(e.getCause());
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
