/*
 * Holds a multi-floor plan as a map of mutable per-floor state keyed by floor id, in insertion
 * order, plus the id of one active floor. Every add method and the walls, rooms, openings and
 * furniture views act on the active floor only, so callers select a floor before editing it. Reads
 * leave as immutable copies: floors() and activeFloor() build Floor snapshots, and fromFloors
 * rebuilds a model from such snapshots. Each add method validates its input before storing it,
 * while fromFloors copies snapshot contents as they are.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Floor-aware editable drawing. Exactly one active floor owns all public
 * collection views, so callers cannot bypass the active-floor invariant.
 */
public final class PlanModel {
    /**
     * Insertion order decides the order of floors() and which floor becomes active when the active
     * one is removed.
     */
    private final Map<String,FloorState> floors=new LinkedHashMap<>();
    /**
     * Set by the constructor and kept pointing at an existing floor by selectFloor and
     * removeFloor; active() throws if it ever names an unknown id.
     */
    private String activeFloorId;

    /**
     * A new model starts with one floor, id floor-1, named 1F at elevation 0, already active.
     */
    public PlanModel(){
        addFloor("floor-1","1F",0);
        selectFloor("floor-1");
    }

    /**
     * Rebuilds a plan from floor snapshots. Every floor and its source
     * order are preserved, then the requested active floor is selected strictly.
     */
    public static PlanModel fromFloors(List<Floor> sourceFloors,String activeFloorId){
        if(sourceFloors==null||sourceFloors.isEmpty())
            throw new IllegalArgumentException("at least one floor required");
        // The default floor is discarded, but activeFloorId still names floor-1 until the final
        // selectFloor replaces it.
        PlanModel restored=new PlanModel();
        restored.floors.clear();
        for(Floor floor:sourceFloors){
            if(floor==null) throw new IllegalArgumentException("floor required");
            // addFloor rejects a repeated id, so duplicate ids in the source list throw.
            restored.addFloor(floor.id(),floor.name(),floor.elevationMeters());
            FloorState state=restored.floor(floor.id());
            // Contents are copied into fresh mutable lists without the checks of the add methods,
            // so opening wall indexes are taken as given.
            state.walls.addAll(floor.walls());
            state.rooms.addAll(floor.rooms());
            state.openings.addAll(floor.openings());
            state.furniture.addAll(floor.furniture());
        }
        // An active id that matches no restored floor throws rather than falling back to the first
        // floor.
        restored.selectFloor(activeFloorId);
        return restored;
    }

    public List<Floor> floors(){
        List<Floor> snapshots=new ArrayList<>();
        for(FloorState floor:floors.values()) snapshots.add(floor.snapshot());
        // Each snapshot already copies its own lists; the outer list is immutable too.
        return List.copyOf(snapshots);
    }

    public Floor activeFloor(){return active().snapshot();}
    public String activeFloorId(){return activeFloorId;}

    public void addFloor(String id,String name,double elevationMeters){
        requireFloorMetadata(id,name,elevationMeters);
        if(floors.containsKey(id))
            throw new IllegalArgumentException("floor id already exists: "+id);
        floors.put(id,new FloorState(id,name,elevationMeters));
        // Only fills an empty active id, so adding a floor otherwise leaves the active floor
        // unchanged.
        if(activeFloorId==null) activeFloorId=id;
    }

    public void selectFloor(String id){
        if(!floors.containsKey(id))
            throw new IllegalArgumentException("unknown floor: "+id);
        activeFloorId=id;
    }

    public void renameFloor(String id,String name){
        if(name==null||name.isBlank())
            throw new IllegalArgumentException("floor name required");
        // floor(id) throws for an unknown id; only the name is mutable, while id and elevation
        // stay fixed.
        floor(id).name=name;
    }

    public void removeFloor(String id){
        // This check runs first, so with a single floor even an unknown id reports the last-floor
        // error.
        if(floors.size()==1)
            throw new IllegalArgumentException("cannot remove the last floor");
        if(!floors.containsKey(id))
            throw new IllegalArgumentException("unknown floor: "+id);
        floors.remove(id);
        // Removing the active floor activates the first remaining floor in insertion order.
        if(id.equals(activeFloorId)) activeFloorId=floors.keySet().iterator().next();
    }

    public void addWall(Point start,Point end) {
        // Only exactly equal endpoints are rejected; a very short wall is accepted, and the
        // snapper ignores it once its squared length is at most 1e-12.
        if(start==null||end==null||start.equals(end)||!finite(start)||!finite(end))
            throw new IllegalArgumentException("wall needs finite length");
        active().walls.add(new Wall(start,end));
    }

    public void addRoom(String id,List<Point> outline) {
        if(id==null||id.isBlank()||outline==null||outline.size()<3||
                outline.stream().anyMatch(p->p==null||!finite(p)))
            throw new IllegalArgumentException("room needs finite polygon");
        // The outline is copied, so later changes to the caller's list do not alter the stored
        // room.
        Room room=new Room(id,List.copyOf(outline));
        // Rejects outlines whose shoelace area is zero, such as collinear points.
        if(room.areaSquareMeters()==0)
            throw new IllegalArgumentException("room needs non-zero area");
        active().rooms.add(room);
    }

    public void addOpening(String id,OpeningType type,int wallIndex,
                           double offsetMeters,double widthMeters) {
        // Defaults satisfy the Opening rules: doors get HINGED, windows FIXED, with a left hand
        // and room-side swing.
        addOpening(id,type,wallIndex,offsetMeters,widthMeters,
                type==OpeningType.DOOR?OpeningOperation.HINGED:OpeningOperation.FIXED,
                DoorHand.LEFT,DoorSwingSide.AUTO_ROOM_SIDE);
    }

    public void addOpening(String id,OpeningType type,int wallIndex,
                           double offsetMeters,double widthMeters,
                           OpeningOperation operation,DoorHand hand,
                           DoorSwingSide swingSide) {
        FloorState active=active();
        // wallIndex is a position in the active floor's wall list; this class only appends walls,
        // so the index keeps naming the same wall.
        if(id==null||id.isBlank()||type==null||
                wallIndex<0||wallIndex>=active.walls.size()||
                operation==null||hand==null||swingSide==null||
                !Double.isFinite(offsetMeters)||
                !Double.isFinite(widthMeters)||offsetMeters<0||
                widthMeters<=0)
            throw new IllegalArgumentException(
                    "opening needs id, type, host wall, and positive finite span");
        // Opening ids are unique per floor, not across floors.
        if(active.openings.stream().anyMatch(o->o.id().equals(id)))
            throw new IllegalArgumentException("opening id already exists: "+id);
        // A 1e-9 m slack lets an opening end exactly at the wall end despite rounding; on a 3 m
        // wall, offset 2 with width 1 passes, width 1.01 fails.
        if(offsetMeters+widthMeters>active.walls.get(wallIndex).length()+1e-9)
            throw new IllegalArgumentException("opening exceeds host wall length");
        // The Opening constructor still rejects a window that is not FIXED or a door that is
        // FIXED.
        active.openings.add(new Opening(id,type,wallIndex,offsetMeters,widthMeters,
                operation,hand,swingSide));
    }

    public void addFurniture(String id,String category,double x,double y,
                             double widthMeters,double depthMeters,
                             double clearanceMeters) {
        if(id==null||id.isBlank()||category==null||category.isBlank()||
                !Double.isFinite(x)||!Double.isFinite(y)||
                !Double.isFinite(widthMeters)||
                !Double.isFinite(depthMeters)||
                !Double.isFinite(clearanceMeters)||
                widthMeters<=0||depthMeters<=0||clearanceMeters<0)
            throw new IllegalArgumentException(
                    "furniture needs id, category, finite positive footprint, "
                            +"and non-negative clearance");
        // Furniture ids are likewise unique only within the active floor.
        if(active().furniture.stream().anyMatch(f->f.id().equals(id)))
            throw new IllegalArgumentException("furniture id already exists: "+id);
        active().furniture.add(new Furniture(id,category,x,y,widthMeters,
                depthMeters,clearanceMeters));
    }

    /**
     * Each view is an immutable copy of the active floor's list, so edits must go through the add
     * methods.
     */
    public List<Wall> walls(){return List.copyOf(active().walls);}
    public List<Room> rooms(){return List.copyOf(active().rooms);}
    public List<Opening> openings(){return List.copyOf(active().openings);}
    public List<Furniture> furniture(){return List.copyOf(active().furniture);}

    private FloorState active(){return floor(activeFloorId);}

    /**
     * Shared lookup that turns a missing id into IllegalArgumentException for rename, restore and
     * active().
     */
    private FloorState floor(String id){
        FloorState floor=floors.get(id);
        if(floor==null) throw new IllegalArgumentException("unknown floor: "+id);
        return floor;
    }

    /**
     * Used by both addFloor and the Floor constructor, so snapshots and live floors follow one
     * rule.
     */
    private static void requireFloorMetadata(String id,String name,double elevationMeters){
        if(id==null||id.isBlank()||name==null||name.isBlank()||
                !Double.isFinite(elevationMeters))
            throw new IllegalArgumentException(
                    "floor id, name, and finite elevation required");
    }

    public record Point(double x,double y){}

    /**
     * Mutable per-floor storage that stays inside the class; only snapshot() exposes its contents.
     */
    private static final class FloorState{
        private final String id;
        private String name;
        private final double elevationMeters;
        private final List<Wall> walls=new ArrayList<>();
        private final List<Room> rooms=new ArrayList<>();
        private final List<Opening> openings=new ArrayList<>();
        private final List<Furniture> furniture=new ArrayList<>();

        private FloorState(String id,String name,double elevationMeters){
            this.id=id;
            this.name=name;
            this.elevationMeters=elevationMeters;
        }

        private Floor snapshot(){
            // Passes the live lists; the Floor constructor copies them.
            return new Floor(id,name,elevationMeters,walls,rooms,openings,furniture);
        }
    }

    /**
     * Immutable snapshot of one floor. Its collections are copied into
     * immutable lists, so later edits to {@link PlanModel} cannot change a
     * previously read floor.
     */
    public record Floor(String id,String name,double elevationMeters,
                        List<Wall> walls,List<Room> rooms,List<Opening> openings,
                        List<Furniture> furniture){
        public Floor{
            requireFloorMetadata(id,name,elevationMeters);
            // List.copyOf also throws on null elements and makes the list immutable.
            walls=List.copyOf(Objects.requireNonNull(walls,"floor walls required"));
            rooms=List.copyOf(Objects.requireNonNull(rooms,"floor rooms required"));
            openings=List.copyOf(Objects.requireNonNull(openings,
                    "floor openings required"));
            furniture=List.copyOf(Objects.requireNonNull(furniture,
                    "floor furniture required"));
        }
    }

    private static boolean finite(Point p){return Double.isFinite(p.x())&&Double.isFinite(p.y());}
    public enum OpeningType{DOOR,WINDOW}
    /** Mechanical operation of a wall opening. */
    public enum OpeningOperation{HINGED,SLIDING,FIXED}
    public enum DoorHand{LEFT,RIGHT}
    public enum DoorSwingSide{AUTO_ROOM_SIDE,LEFT_OF_WALL,RIGHT_OF_WALL}

    public record Wall(Point start,Point end){
        public double length(){return Math.hypot(end.x()-start.x(),end.y()-start.y());}
    }

    public record Room(String id,List<Point> outline) {
        /**
         * Shoelace formula, where the absolute value makes orientation irrelevant. For the square
         * (0,0),(2,0),(2,2),(0,2), the terms 0, 4, 4, 0 sum to 8, giving area 4.
         */
        public double areaSquareMeters() {
            double sum=0;
            for(int i=0;i<outline.size();i++){
                // The modulo closes the polygon from the last corner back to the first.
                Point a=outline.get(i),b=outline.get((i+1)%outline.size());
                sum+=a.x()*b.y()-b.x()*a.y();
            }
            return Math.abs(sum)/2;
        }
    }

    public record Opening(String id,OpeningType type,int wallIndex,
                          double offsetMeters,double widthMeters,
                          OpeningOperation operation,DoorHand hand,
                          DoorSwingSide swingSide) {
        /**
         * Same defaults as the short addOpening overload.
         */
        public Opening(String id,OpeningType type,int wallIndex,
                       double offsetMeters,double widthMeters){
            this(id,type,wallIndex,offsetMeters,widthMeters,
                    type==OpeningType.DOOR?OpeningOperation.HINGED:
                            OpeningOperation.FIXED,
                    DoorHand.LEFT,DoorSwingSide.AUTO_ROOM_SIDE);
        }

        public Opening{
            if(operation==null||hand==null||swingSide==null)
                throw new IllegalArgumentException(
                        "opening operation, hand, and swing side required");
            // Windows are always fixed; doors must be hinged or sliding.
            if(type==OpeningType.WINDOW&&operation!=OpeningOperation.FIXED)
                throw new IllegalArgumentException(
                        "window operation must be FIXED");
            if(type==OpeningType.DOOR&&operation==OpeningOperation.FIXED)
                throw new IllegalArgumentException(
                        "door operation must be HINGED or SLIDING");
        }
    }

    /** Furniture footprint in plan coordinates with its clearance. */
    public record Furniture(String id,String category,double x,double y,
                            double widthMeters,double depthMeters,
                            double clearanceMeters) {}
}
