package talmevex;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Own position. Could probably be merged with class OtherPosition  
 */
class OwnPosition extends OtherPosition {

	final int redCircle = 20;
	final int greenCross = 30;
	int scale;
	int precision = 0; // Use zero as default to not draw it

	boolean showTackAngle = false;
	
	@Override
	protected void drawXorMark(Graphics g){
		if(posPoint!=null){
			// XOR mode lets the same drawing calls erase these marks when repeated, so every shape
			// must be redrawn identically and in the same colors to remove it.
			g.setXORMode(Color.white);
			if(name!=null){
				g.setColor(Color.red);
				g.drawString(name,posPoint.x+11,posPoint.y-1);
			}
			if(predPoint!=null){
				// Draw green cross
				g.setColor(Color.green);
				g.drawLine(posPoint.x-greenCross,posPoint.y, posPoint.x+greenCross,posPoint.y);
				g.drawLine(posPoint.x,posPoint.y-greenCross, posPoint.x,posPoint.y+greenCross);
			}
			// Draw red circle 
			g.setColor(Color.red);
			for(int i=0; i<thickness;i++){
				g.drawOval(posPoint.x-(redCircle+i),posPoint.y-(redCircle+i), 2*(redCircle+i),2*(redCircle+i));
			}
			// Draw precision circle
			if(precision>0 && precision <200){
				g.setColor(Color.yellow);
				g.drawOval(posPoint.x-precision,posPoint.y-precision,2*precision,2*precision);
			}
			// Draw scale circle
			if(scale>0 && scale <200){
				g.setColor(Color.black);
				g.drawOval(posPoint.x-scale,posPoint.y-scale,2*scale,2*scale);
			}
			if(predPoint!=null){
				// Draw heading line to the predicted position
				g.setColor(Color.black);
				g.drawLine(posPoint.x,posPoint.y, predPoint.x,predPoint.y);
			}
			
			if(predPoint!=null && showTackAngle){
				g.setColor(Color.red);
				// Rotating the heading vector (dx,dy) to (dy,-dx) gives a perpendicular running 1
				// to 10 heading lengths out. With the prediction 10 px east, the red line runs
				// from 10 to 100 px above own position, and the green line mirrors it below.
				g.drawLine(posPoint.x+(predPoint.y-posPoint.y),posPoint.y-(predPoint.x-posPoint.x),
						   posPoint.x+10*(predPoint.y-posPoint.y),posPoint.y-10*(predPoint.x-posPoint.x));
				g.setColor(Color.green);
				g.drawLine(posPoint.x-(predPoint.y-posPoint.y),posPoint.y+(predPoint.x-posPoint.x),
						   posPoint.x-10*(predPoint.y-posPoint.y),posPoint.y+10*(predPoint.x-posPoint.x));
				g.setColor(Color.black);
				// Ticks sit at 2 to 10 heading lengths and are skipped within 20 px of own
				// position. Each tick reaches back 0.1 step toward own position, worked in
				// hundredths to stay integer.
				for(int i=2; i<=10;i++){
					int px,py,tx,ty,dp=20,ds=4;
					px=posPoint.x+i*(predPoint.x-posPoint.x);
					py=posPoint.y+i*(predPoint.y-posPoint.y);
					if(Math.abs(px-posPoint.x)>dp || Math.abs(py-posPoint.y)>dp){
						tx=(100*posPoint.x+(100*i-10)*(predPoint.x-posPoint.x))/100;
						ty=(100*posPoint.y+(100*i-10)*(predPoint.y-posPoint.y))/100;
						g.drawLine(px,py,tx,ty);
						// Integer division truncates, so a prediction time of 90 labels ticks in
						// steps of 1 and anything under 60 labels them all 0.
						int minutes=ChartWindow.predictionTime/60;
						// Label the tick; drop the unit or the whole label when ticks are close together
						if(Math.abs(px-tx)>ds||Math.abs(py-ty)>ds){
							g.drawString(""+i*minutes+"min",px,py);
						}else if(Math.abs(px-tx)>2||Math.abs(py-ty)>2){
							g.drawString(""+i*minutes,px,py);
						}
					}
				}
			}
		}
	}
}
