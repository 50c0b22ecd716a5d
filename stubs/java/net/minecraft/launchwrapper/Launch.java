package net.minecraft.launchwrapper;

import java.lang.management.ManagementFactory;

/** Заглушка игры (launchwrapper для Forge): печатает, с чем её запустили, и выходит с кодом 0. */
public class Launch {
    public static void main(String[] args) {
        System.out.println("Игра-заглушка " + Launch.class.getName() + " запущена.");
        System.out.println("JVM: " + String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments()));
        System.out.println("Class path: " + System.getProperty("java.class.path"));
        System.out.println("Аргументы: " + String.join(" ", args));
    }
}
