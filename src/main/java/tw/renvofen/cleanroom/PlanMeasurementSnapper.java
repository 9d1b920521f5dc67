/*
 * Resolves a measurement point to a snapped position by trying candidates in a fixed priority. It
 * first tries the closest wall endpoint or room corner within tolerance, then the closest point on
 * any wall segment or room side within tolerance, then the nearest grid intersection, and finally
 * the point itself. Candidates come from the plan's walls() and rooms(), which read only the
 * active floor, and a null plan goes straight to the grid step.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.List;

/**
 * Snaps a measurement point to the nearest plan vertex, then the nearest
 * wall or room edge, then the grid, within the given tolerance.
 */
public final class PlanMeasurementSnapper {
    private PlanMeasurementSnapper(){}

    public enum Source { VERTEX, EDGE, GRID, RAW }

    public record Result(double x, double y, Source source, double distanceMeters){}

    public static Result snap(PlanModel plan,double x,double y,
                              double toleranceMeters,double gridMeters){
        if(!Double.isFinite(x)||!Double.isFinite(y)) throw new IllegalArgumentException(
                "measurement point must be finite");
        // A negative, NaN or infinite tolerance becomes 0, so only exact hits on a vertex or edge
        // snap.
        double tolerance=Double.isFinite(toleranceMeters)
                          &&toleranceMeters>=0?toleranceMeters:0;
        Result vertex=nearestVertex(plan,x,y,tolerance);
        if(vertex!=null) return vertex;
        Result edge=nearestEdge(plan,x,y,tolerance);
        if(edge!=null) return edge;
        // Math.rint rounds halves to even: with a 0.5 m grid, x=1.26 gives 2.52, then 3, then 1.5,
        // while x=0.25 gives 0.5, then 0, then 0.
        if(Double.isFinite(gridMeters)&&gridMeters>0){
            double gx=Math.rint(x/gridMeters)*gridMeters;
            double gy=Math.rint(y/gridMeters)*gridMeters;
            return new Result(gx,gy,Source.GRID,Math.hypot(gx-x,gy-y));
        }
        // Reached when the grid size is zero, negative or not finite, so the distance is 0.
        return new Result(x,y,Source.RAW,0);
    }

    private static Result nearestVertex(PlanModel plan,double x,double y,
                                        double tolerance){
        if(plan==null) return null;
        List<PlanModel.Point> points=new ArrayList<>();
        for(PlanModel.Wall wall:plan.walls()){points.add(wall.start());points.add(wall.end());}
        for(PlanModel.Room room:plan.rooms()) points.addAll(room.outline());
        Result best=null;
        for(PlanModel.Point point:points){
            double d=Math.hypot(point.x()-x,point.y()-y);
            // Strict less-than keeps the earliest point on ties, so wall endpoints win over room
            // corners at equal distance.
            if(d<=tolerance&&(best==null||d<best.distanceMeters()))
                best=new Result(point.x(),point.y(),Source.VERTEX,d);
        }
        return best;
    }

    private static Result nearestEdge(PlanModel plan,double x,double y,
                                      double tolerance){
        if(plan==null) return null;
        Result best=null;
        for(PlanModel.Wall wall:plan.walls())
            best=nearerProjection(best,wall.start(),wall.end(),x,y,tolerance);
        for(PlanModel.Room room:plan.rooms()){
            List<PlanModel.Point> outline=room.outline();
            // The modulo pairs the last corner with the first, closing the polygon.
            for(int i=0;i<outline.size();i++)
                best=nearerProjection(best,outline.get(i),
                        outline.get((i+1)%outline.size()),x,y,tolerance);
        }
        return best;
    }

    private static Result nearerProjection(Result best,PlanModel.Point a,
                                           PlanModel.Point b,double x,double y,
                                           double tolerance){
        double dx=b.x()-a.x(),dy=b.y()-a.y();
        double lengthSquared=dx*dx+dy*dy;
        // Zero or near-zero length segments are skipped, which avoids dividing by zero below.
        if(lengthSquared<=1e-12) return best;
        double t=((x-a.x())*dx+(y-a.y())*dy)/lengthSquared;
        // Clamping t to [0,1] keeps the projection on the segment: for a=(0,0), b=(4,0) and point
        // (5,1), t=1.25 becomes 1, giving (4,0) at distance √2.
        t=Math.max(0,Math.min(1,t));
        double px=a.x()+t*dx,py=a.y()+t*dy;
        double distance=Math.hypot(px-x,py-y);
        return !(distance>tolerance)&&(best==null
                ||!(distance>=best.distanceMeters()))?
                new Result(px,py,Source.EDGE,distance):best;
    }
}
