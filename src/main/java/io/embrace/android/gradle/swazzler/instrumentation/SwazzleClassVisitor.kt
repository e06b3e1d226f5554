package io.embrace.android.gradle.swazzler.instrumentation

import io.embrace.android.gradle.swazzler.compile.manifest.Directive
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type

/**
 * The directives that apply to a class, given all its superclasses and interfaces (dotted names).
 */
fun SwazzleManifest.matchingDirectives(superClasses: Collection<String>, interfaces: Collection<String>): List<Directive> =
    classes.values.filter { it.name in superClasses } + this.interfaces.values.filter { it.name in interfaces }

/**
 * Instruments one class for both the ASM and the Transform paths: at the start of every method that a matching
 * directive lists, it calls the directive's tracer with `this` and the method's arguments.
 *
 * @param onChanged called with the dotted class name and the directive name for each instrumented method
 */
class SwazzleClassVisitor(
    next: ClassVisitor,
    superClasses: Collection<String>,
    interfaces: Collection<String>,
    manifest: SwazzleManifest,
    private val onChanged: (className: String, directive: String) -> Unit,
) : ClassVisitor(Opcodes.ASM9, next) {

    /**
     * Worked out once per class from its whole hierarchy, before any method is visited.
     */
    private val directives = manifest.matchingDirectives(superClasses, interfaces)
    private lateinit var className: String

    override fun visit(
        version: Int,
        access: Int,
        name: String,
        signature: String?,
        superName: String?,
        interfaces: Array<out String>?
    ) {
        // Stored dotted so onChanged reports the name in the same form the directives use.
        className = name.replace('/', '.')
        super.visit(version, access, name, signature, superName, interfaces)
    }

    override fun visitMethod(
        access: Int,
        name: String,
        descriptor: String,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor? {
        val next = super.visitMethod(access, name, descriptor, signature, exceptions)
        // Abstract methods have no code to prepend to, and static ones have no `this` in slot 0 to
        // hand to the tracer.
        if (access and (Opcodes.ACC_ABSTRACT or Opcodes.ACC_STATIC) != 0) {
            return next
        }
        // Only the first directive listing the method applies, so a method gets at most one tracer
        // call.
        val directive = directives.firstOrNull { it.hasMethod(name, descriptor) } ?: return next
        onChanged(className, directive.name)
        return TracerCall(next, directive, name, Type.getArgumentTypes(descriptor))
    }

    private class TracerCall(
        next: MethodVisitor?,
        private val directive: Directive,
        private val methodName: String,
        private val args: Array<Type>,
    ) : MethodVisitor(Opcodes.ASM9, next) {

        // `this` plus the arguments are on the stack for the call.
        private val stackSize = 1 + args.sumOf { it.size }

        override fun visitCode() {
            super.visitCode()
            // Slot 0 holds `this` and the arguments follow, with long and double taking two slots
            // each. For (int, long, String) the loads read slots 1, 2 and 4.
            visitVarInsn(Opcodes.ALOAD, 0)
            var slot = 1
            for (arg in args) {
                visitVarInsn(arg.getOpcode(Opcodes.ILOAD), slot)
                slot += arg.size
            }
            // The tracer's first parameter is typed as the directive's class or interface, not as
            // the visited class.
            val receiver = Type.getObjectType(directive.name.replace('.', '/'))
            visitMethodInsn(
                Opcodes.INVOKESTATIC,
                directive.tracer.replace('.', '/'),
                directive.getTracerMethodName(methodName),
                Type.getMethodDescriptor(Type.VOID_TYPE, receiver, *args),
                false
            )
        }

        /**
         * The tracer call needs all its arguments on the stack at once. For (int, long) that is 1
         * + 1 + 2 = 4 slots.
         */
        override fun visitMaxs(maxStack: Int, maxLocals: Int) {
            super.visitMaxs(maxOf(maxStack, stackSize), maxLocals)
        }
    }
}
