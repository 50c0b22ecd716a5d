package net.minecraft.client.main;

import java.lang.management.ManagementFactory;

/** Заглушка игры (клиент без Forge): печатает, с чем её запустили, и выходит с кодом 0. */
public class Main {
    public static void main(String[] args) {
        System.out.println("Игра-заглушка " + Main.class.getName() + " запущена.");
        System.out.println("JVM: " + String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments()));
        System.out.println("Class path: " + System.getProperty("java.class.path"));
        System.out.println("Аргументы: " + String.join(" ", args));
    }
}
