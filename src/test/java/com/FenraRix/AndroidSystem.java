package com.FenraRix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Does the Android system's part under Robolectric, which only records what components ask of
 * each other: hands each started intent to its service (one instance per service class while it
 * runs), waits for IntentService workers, destroys services that stopped themselves, and answers
 * bindService with the real service's binder.
 */
public final class AndroidSystem {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
	private final Set<Class<?>> bindable = new HashSet<>();
	private final Set<Looper> paused = new HashSet<>();
	private int startId;

	/** Creates the service now and lets bindService connect to it. */
	public <T extends Service> T bindable(Class<T> serviceClass) {
		bindable.add(serviceClass);
		T service = serviceClass.cast(controller(serviceClass, new Intent(app, serviceClass)).get());
		shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
				service.onBind(new Intent(app, serviceClass)));
		return service;
	}

	/** The running instance of the service, or null. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T get(Class<T> serviceClass) {
		ServiceController<? extends Service> controller = running.get(serviceClass);
		return controller == null ? null : (T) controller.get();
	}

	/** Delivers started intents and waits for their work until nothing more happens. */
	public void run() {
		while (step()) {
		}
	}

	/** Runs the system until done answers true; false when timeoutMillis passed first. */
	public boolean runUntil(BooleanSupplier done, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			run();
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	private boolean step() {
		boolean worked = false;
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowApp.getNextStartedService()) != null) {
			worked = true;
			try {
				Class<? extends Service> serviceClass =
						Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				// Robolectric records bindService as a start too; the binding intents carry no action.
				if (bindable.contains(serviceClass) && intent.getAction() == null) {
					continue;
				}
				ServiceController<? extends Service> controller = controller(serviceClass, intent);
				Looper worker = workerLooper(controller.get());
				if (worker != null && paused.add(worker)) {
					shadowOf(worker).pause();
				}
				controller.withIntent(intent).startCommand(0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		// Intents sent together all reach onStartCommand before a worker takes the first.
		for (Looper worker : paused) {
			shadowOf(worker).unPause();
		}
		paused.clear();
		for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry
				: new LinkedHashMap<>(running).entrySet()) {
			Service service = entry.getValue().get();
			Looper worker = workerLooper(service);
			if (worker != null) {
				shadowOf(worker).idle();
			}
			shadowOf(Looper.getMainLooper()).idle();
			if (shadowOf(service).isStoppedBySelf()) {
				running.remove(entry.getKey());
				entry.getValue().destroy();
				worked = true;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return worked;
	}

	private ServiceController<? extends Service> controller(Class<? extends Service> serviceClass, Intent intent) {
		ServiceController<? extends Service> controller = running.get(serviceClass);
		if (controller == null) {
			controller = Robolectric.buildService(serviceClass, intent).create();
			running.put(serviceClass, controller);
		}
		return controller;
	}

	private static Looper workerLooper(Service service) {
		if (!(service instanceof IntentService)) {
			return null;
		}
		try {
			Field field = IntentService.class.getDeclaredField("mServiceLooper");
			field.setAccessible(true);
			return (Looper) field.get(service);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
