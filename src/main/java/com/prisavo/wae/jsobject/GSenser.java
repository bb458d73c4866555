/*
 * Gives script access to device sensors: create obtains the SensorManager from the view's activity
 * and registers one listener per chosen sensor type, and each listener overwrites a field with the
 * latest reading, which the getters then return. Readings stay at their zero defaults until the
 * first event arrives, and a second create call returns at once without registering anything new.
 * Each getter reads the current field, so separate X, Y and Z calls may come from different
 * events, while the string getters format one snapshot.
 */
package com.prisavo.wae.jsobject;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.prisavo.wae.WaeAbstractJsObject;

import java.util.List;

public class GSenser extends WaeAbstractJsObject {

	/**
	 * Null until a create call succeeds; once set, both create methods return early.
	 */
	private SensorManager sensorManager;
	

	/**
	 * Plain holder for three axis values; listeners build a new one per event rather than changing
	 * fields in place.
	 */
	public class Vector3D {
		public float X;
		public float Y;
		public float Z;

		public Vector3D(float x, float y, float z) {
			X = x;
			Y = y;
			Z = z;
		}

		public Vector3D() {
		};

		public String toString() {
			return "[" + "X=" + X + ", Y=" + Y + ", Z=" + Z + "]";
		}
	}

	private Vector3D magVal = new Vector3D();// 磁力感应器
	private Vector3D accVal = new Vector3D(); // 加速度感应器
	private Vector3D orienVal = new Vector3D(); // 方向感应器
	private float temperature; 



	@Override
	protected void init() {
	}

	public boolean create(String sensorlist) {
		Log.v("wae", "init(list) called");
		// Type ids may be separated by comma, colon or semicolon and are matched against Sensor
		// TYPE_ constants.
		String[] listIds = sensorlist.split("[,:;]");

		// An earlier successful create wins; the list passed this time is ignored.
		if (sensorManager != null) {
			return true;
		}

		if (view == null) {
			return false;
		}

		sensorManager = (SensorManager) view.activity.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager == null) {
			// A missing SensorManager still reports true here, while create() reports false for
			// the same case.
			return true;
		}

		Log.v("wae", "SensorManager is ready");

		// add listener to sensor

		for (int i = 0; i < listIds.length; i++) {

			try {
				// Ids that do not parse are skipped by the empty catch, and ids with no case are
				// ignored, so only accelerometer, orientation, magnetic field and temperature get
				// listeners.
				int id = Integer.parseInt(listIds[i]);

				switch (id) {
				case Sensor.TYPE_ACCELEROMETER:
					addAccListen();
					break;
				case Sensor.TYPE_ORIENTATION:
					addOrientListen();
					break;
				case Sensor.TYPE_MAGNETIC_FIELD:
					addMagneticListen();
					break;
				case Sensor.TYPE_TEMPERATURE:
					addTemperListen();
					break;
				}

			} catch (Exception e) {

			}
		}

		return true;
	}

	public boolean create() {
		if (sensorManager != null) {
			return true;
		}
		if (view == null) {
			return false;
		}
		sensorManager = (SensorManager) (view.activity.getSystemService(Context.SENSOR_SERVICE));
		if (sensorManager == null) {
			return false;
		}
		Log.v("wae", "SensorManager is ready");

		// add listener to sensor
		addAccListen();
		addOrientListen();
		addMagneticListen();

		return true;

	}

	// get accelerometer values
	public String getAccelerometerValues() {
		return accVal.toString();
	}

	public float getAccelerometerValueX() {
		return accVal.X;
	}

	public float getAccelerometerValueY() {
		return accVal.Y;
	}

	public float getAccelerometerValueZ() {
		return accVal.Z;
	}

	// get orientation values
	public String getOrientationValues() {
		return orienVal.toString();
	}

	public float getOrientationValueX() {
		return orienVal.X;
	}

	public float getOrientationValueY() {
		return orienVal.Y;
	}

	public float getOrientationValueZ() {
		return orienVal.Z;
	}

	// get magnetic field values
	public String getMagneticFieldValues() {
		return magVal.toString();
	}

	public float getMagneticFieldValueX() {
		return magVal.X;
	}

	public float getMagneticFieldValueY() {
		return magVal.Y;
	}

	public float getMagneticFieldValueZ() {
		return magVal.Z;
	}

	public float getTemperatureValue() {
		return temperature;
	}

	public String getAllSensors() {
		if (sensorManager == null) {
			// Returns null until create has set the manager; otherwise each sensor name is
			// followed by a colon, so two sensors give "A:B:".
			return null;
		}
		List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
		StringBuilder builder = new StringBuilder();
		for (Sensor sensor : sensors) {
			builder.append(sensor.getName()).append(":");
		}
		return builder.toString();
	}
	
	public static String getJavaClassName() {
		return GSenser.class.getCanonicalName();
	}

	private void addAccListen() {
		final Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null) {
			SensorEventListener lsn = new SensorEventListener() {
				public void onSensorChanged(SensorEvent e) {
					// Only the first three values of the event are kept.
					accVal = new Vector3D(e.values[0], e.values[1], e.values[2]);
				}

				public void onAccuracyChanged(Sensor s, int accuracy) {
				}
			};
			// Each sensor type is registered with its own delivery rate.
			sensorManager.registerListener(lsn, sensor, SensorManager.SENSOR_DELAY_GAME);
		} else {
			Log.e("wae", "ACCELEROMETER Sensor init failed");
		}
	}

	private void addOrientListen() {
		final Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		if (sensor != null) {
			SensorEventListener lsn = new SensorEventListener() {
				public void onSensorChanged(SensorEvent e) {

					orienVal = new Vector3D(e.values[0], e.values[1], e.values[2]);
				}

				public void onAccuracyChanged(Sensor s, int accuracy) {
				}
			};
			sensorManager.registerListener(lsn, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		} else {
			Log.e("wae", "ORIENTATION Sensor init failed");
		}
	}

	private void addMagneticListen() {
		final Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		if (sensor != null) {
			SensorEventListener lsn = new SensorEventListener() {
				public void onSensorChanged(SensorEvent e) {
					magVal = new Vector3D(e.values[0], e.values[1], e.values[2]);
				}

				public void onAccuracyChanged(Sensor s, int accuracy) {
				}
			};
			sensorManager.registerListener(lsn, sensor, SensorManager.SENSOR_DELAY_UI);
		} else {
			Log.e("wae", "MAGNETIC_FIELD Sensor init failed");
		}
	}

	private void addTemperListen() {
		final Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
		if (sensor != null) {
			SensorEventListener lsn = new SensorEventListener() {
				public void onSensorChanged(SensorEvent e) {
					// Only the first value is stored.
					temperature = e.values[0];
					Log.v("wae", "TEMPERATURE=" + temperature);
				}

				public void onAccuracyChanged(Sensor s, int accuracy) {
				}
			};
			sensorManager.registerListener(lsn, sensor, 7);
		} else {
			Log.e("wae", "TEMPERATURE Sensor init failed");
		}
	}

}
