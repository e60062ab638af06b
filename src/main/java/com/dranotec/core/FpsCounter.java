/*
 * Shows a colour-coded frames-per-second readout, drawn on top in screen space, and in debug mode
 * also averaged step and draw times. onTick feeds a 60-slot ring buffer of 1/deltaTimeLast
 * samples, recordStep and recordDraw feed 300-slot buffers, and draw turns the running sums into
 * text each frame. Once activated it listens for keyboard events. The grave key toggles
 * suspension; while the counter is not suspended, tab speeds time up tenfold, p toggles profiling
 * and o prints asset names.
 */
package com.dranotec.core;


public final class FpsCounter extends Entity
{
	private TextElement text;
	private int frameSamples = 60;
	private int stepSamples = 300;
	private float[] frameTimes;
	private int frameIndex;
	/**
	 * Running total of the frameTimes slots, kept by subtracting the overwritten sample and adding
	 * the new one, so each average costs constant time.
	 */
	private float frameTimeSum;
	private long[] stepTimes;
	private int stepIndex;
	private long stepTimeSum;
	private long[] drawTimes;
	private int drawIndex;
	private long drawTimeSum;
	
	private FpsCounter(Assets assets)
	{
		super("fps_counter");
		
		text = new TextElement("text", assets);
		text.setAlign(HAlign.LEFT, VAlign.TOP);
		addChild(text);
		
		frameTimes = new float[frameSamples];
		frameIndex = 0;
		frameTimeSum = 0f;
		
		if(Scene.debugMode)
		{
			// The step and draw buffers exist only in debug mode, so recordStep and recordDraw may
			// be called only when Scene.debugMode was true at construction.
			stepTimes = new long[stepSamples];
			stepIndex = 0;
			stepTimeSum = 0;
			
			drawTimes = new long[stepSamples];
			drawIndex = 0;
			drawTimeSum = 0;
		}
		
		updateEnabled = true;
		drawEnabled = true;
		screenSpace = true;
		topmost = true;
		persistent = true;
		
		text.screenSpace = true;
		text.topmost = true;
		text.persistent = true;
		
		camera.setPosition(-Core.mainLayer.getWidth() / 2.0f, -Core.mainLayer.getHeight() / 2.0f, 10000000000.0f);
	}
	
	@Override
	public final void onActivate()
	{
		// A disposed counter is not registered for keyboard events again.
		if(disposed) return;
		super.onActivate();
		Event.register(this, EventType.KEYBOARD);
	}
	
	/**
	 * Replaces the oldest of the 300 samples and adjusts the sum; the index wraps from 299 back to
	 * 0.
	 */
	public final void recordStep(long time)
	{
		stepTimeSum -= stepTimes[stepIndex];
		stepTimeSum += time;
		stepTimes[stepIndex] = time;
		stepIndex++;
		if(stepIndex == stepSamples) stepIndex = 0;
	}
	
	public final void recordDraw(long time)
	{
		drawTimeSum -= drawTimes[drawIndex];
		drawTimeSum += time;
		drawTimes[drawIndex] = time;
		drawIndex++;
		if(drawIndex == stepSamples) drawIndex = 0;
	}
	
	private void updateText()
	{
		int fps = Math.round(frameTimeSum / (float)frameSamples);
		if(fps <= 20)
		{
			text.color.set(1.0f, 0.0f, 0.0f, 1.0f);
		}
		else if(fps <= 45)
		{
			text.color.set(1.0f, 0.5f, 0.0f, 1.0f);
		}
		else if(fps <= 57)
		{
			text.color.set(1.0f, 1.0f, 0.0f, 1.0f);
		}
		else
		{
			text.color.set(0.0f, 1.0f, 0.0f, 1.0f);
		}

		if(Scene.debugMode)
		{
			text.setText("FPS: "+fps+"\n"+"Step: "+(int)(Math.round(stepTimeSum / stepSamples) / 1000L)+"\n"+"Draw: "+(int)(Math.round(drawTimeSum / stepSamples) / 1000L));
		}
		else text.setText("FPS: "+fps);
	}
	
	@Override
	public final void handleEvent(Event event)
	{
		if(event.type == EventType.KEYBOARD)
		{
			// Each handled key calls stop, so listeners reached later never see it; while
			// suspended, only grave_up is acted on.
			if(event.message.equals("grave_up"))
			{
				suspended = !suspended;
				event.stop();
				return;
			}
			else if(!suspended && event.message.equals("tab_down"))
			{
				Core.timeScale = 10.0f;
				event.stop();
				return;
			}
			else if(!suspended && event.message.equals("tab_up"))
			{
				Core.timeScale = 1.0f;
				event.stop();
				return;
			}
			else if(!suspended && event.message.equals("p_up"))
			{
				Core.currentEntities.toggleProfiling();
				event.stop();
				return;
			}
			else if(!suspended && event.message.equals("o_up"))
			{
				for(String s : Assets.getAssetNames())
				{
					System.out.println(s);
				}
				event.stop();
				return;
			}
		}
	}
	
	@Override
	public final void onTick(float dt)
	{
		// Skips a zero frame time, which would otherwise put an infinite sample into the sum.
		if(Core.deltaTimeLast == 0.0f) return;
		float fps = 1.0f / Core.deltaTimeLast;
		frameTimeSum -= frameTimes[frameIndex];
		frameTimeSum += fps;
		frameTimes[frameIndex] = fps;
		frameIndex++;
		if(frameIndex == frameSamples) frameIndex = 0;
		
		// Undoes a tab speed-up when the counter is suspended while tab is held, since tab_up is
		// ignored while suspended.
		if(suspended && Core.timeScale != 1.0f) Core.timeScale = 1.0f;
	}
	
	@Override
	public final void draw(CameraGroup camera)
	{
		// Averages over all 60 slots, empty ones included, so it reads low at start: after 30
		// frames at 60 fps the sum is 1800 and the display shows 30. Up to 20 is red, 21 to 45
		// orange, 46 to 57 yellow, and anything above is green.
		int fps = Math.round(frameTimeSum / (float)frameSamples);
		if(fps <= 20)
		{
			text.color.set(1.0f, 0.0f, 0.0f, 1.0f);
		}
		else if(fps <= 45)
		{
			text.color.set(1.0f, 0.5f, 0.0f, 1.0f);
		}
		else if(fps <= 57)
		{
			text.color.set(1.0f, 1.0f, 0.0f, 1.0f);
		}
		else
		{
			text.color.set(0.0f, 1.0f, 0.0f, 1.0f);
		}

		if(Scene.debugMode)
		{
			// The step and draw sums use integer division before being divided by 1000; for
			// example, a step sum of 300,000,000 over 300 samples gives 1,000,000, shown as 1000.
			text.setText("FPS: "+fps+"\n"+"Step: "+(int)(Math.round(stepTimeSum / stepSamples) / 1000L)+"\n"+"Draw: "+(int)(Math.round(drawTimeSum / stepSamples) / 1000L));
		}
		else text.setText("FPS: "+fps);
		
		super.draw(camera);
	}
}
